package com.mivorio.dev674155.app695224;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main audio player UI.
 * This activity provides a Play button, a Pause button, and a playlist view.
 */
public class Audio217122 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  // Context menu groups
  private static final int GROUP_RINGTONE = 1;
  /**
   * Group ids must stay distinct, because onContextItemSelected picks the action from the group id
   * alone while the item id carries the playlist position.
   */
  private static final int GROUP_NOTIFICATION = 2;
  private static final int GROUP_ALARM = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_DOWNLOAD = 11;
  private static final int GROUP_NO_RELOAD_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_STREAM = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET = 18;
  private static final int GROUP_DELETE_DOWNLOAD = 19;

  // Dialog identifiers
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

  // Permission request codes
  private static final int PERMISSION_WRITE_RINGTONE = 1;
  /**
   * These codes double as requestPermissions request codes and as pendingType values; -1 is
   * reserved for "nothing pending".
   */
  private static final int PERMISSION_WRITE_NOTIFICATION = 2;
  private static final int PERMISSION_WRITE_ALARM = 3;

  // Request code to go to the app settings to allow the WRITE_SETTINGS permission
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Context menu enable flags
  private static boolean enabledFlag = true;
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;

  // Options menu enable flag
  private boolean showShareAction = true;

  // Colors used for the active and inactive player controls
  private int activeColor = 0xDFFFFFFF;
  /**
   * Field initializers run in declaration order, so this copies the 0xDFFFFFFF set just above.
   * Declaring it first would copy 0. The alpha byte 0xDF is 223 of 255, about 87% opaque white.
   * applyTheme later replaces both colors.
   */
  private int inactiveColor = this.activeColor;

  // Recycler components
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Plays the item at the specified index using the current playlist.
   * @param index Index into the current playlist of the item to play.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // With no adapter item or no service, the playlist's current index has already moved but
    // nothing starts.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && this.audioService != null)
    {
      // Attach the activity's playlist to the service, then tell the service to start playing.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoStart(false);

      Intent audioIntent = new Intent(this.audioService.getPlayAction(), null,
      this, this.audioService.getClass());
      // The extra carries the index to start. The activity's playlist was moved to the same index
      // above.
      audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
      startService(audioIntent);

      // Clear saved values from previous tracks
      this.titleView = null;

      // The service may not be bound yet
      if (!this.serviceBound)
      {
        // The flag is set before bindService so onStart does not bind a second time while this
        // connection is pending. onServiceConnected calls updateSeekBar once bound.
        this.serviceBinding = true;
        bindService(audioIntent, this.serviceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        // titleView was cleared above, and updateSeekBar sets the title from the service's track
        // name only when titleView is null.
        this.updateSeekBar();
      }
    }
  }

  /**
   * Updates the "Now playing" information.
   * @param status "Now playing" status text to display.
   */
  private void setTrackTitle(String status)
  {
    // Save the status text
    this.statusText = status;

    // statusText is stored even when the view is missing, so onSaveInstanceState can keep it. The
    // view is looked up once and reused until cleared.
    if (this.titleView == null)
      this.titleView = (TextView)findViewById(R.id.track_title);
    if (null != this.titleView)
      this.titleView.setText(status);
  }

  /**
   * Expands the playlist.
   */
  private void expandPlaylist()
  {
    // Send a message to the service to expand the playlist.
    Intent intent = new Intent(
        "com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio217122_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = "Audio217122/playlist_695224_674155_217122";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = this.loadShuffleMode();
    pe.repeatMode = this.loadRepeatMode();
    pe.ownerClassName = this.getClass().getName();
    // The expander carries the path, the saved shuffle and repeat preferences and the creator. It
    // is handed to the manager through a static setter before the EXPAND intent is sent.
    Audio217122_PlaylistManager.setPlaylist(pe.build());
    // The manager reads track data from these four resource arrays. With SAVE_AFTER_EXPANDING it
    // writes the result to the same JSON file that loadPlaylist reads.
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio217122_track_files);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio217122_track_titles);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio217122_track_descriptions);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio217122_track_types);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
      "Audio217122_playlist.json");
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    // Expansion is asynchronous. PLAYLIST_EXPANDED or ERROR comes back through
    // PlaylistManagerReceiver, which stops the refresh animation.
    this.startService(intent);

    // Show the refresh icon and animation
    this.startRefresh();
  }

  /**
   * Refreshes the list.
   */
  private void refreshList()
  {
    // Refresh the view
    if (null != this.recyclerView)
    {
      if (null == this.recyclerView.getAdapter())
      {
        // The first refresh creates the adapter with this activity as all three listeners. Later
        // refreshes only swap its playlist.
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
            R.layout.audio_list_row_audio217122));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (null != adapter)
          adapter.setPlaylist(this.playlist);
      }

      // Scroll the list to the last saved position.  This will place the saved item as
      // the top item in the list.
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (null != prefs)
      {
        // listIndex is written by saveListIndex into this activity's own preferences file. 0, the
        // first row, is used when nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (null != this.layoutManager)
          this.layoutManager.scrollToPosition(listIndex);
      }

      // Check if a track is pending.
      if (this.pendingTrackStart && null != this.playlist && null != this.audioService)
      {
        Playlist audioPlaylist = this.audioService.getPlaylist();

        // Start playing if the service is stopped, or paused on another playlist.
        boolean currentFlag = this.playlist.isSameAs(audioPlaylist);
        // A stopped service, or one paused on a different playlist, is started on track 0. One
        // paused on this same list is left paused. The pending flag is cleared either way.
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentFlag))
        {
          // Play the track now.
          this.playTrack(0);
        }
        this.pendingTrackStart = false;
      }
    }
  }

  /**
   * Determines the repeat mode to use when the playlist is reconstructed.
   * @return The repeat mode to use.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeat = null;
    // Repeat and shuffle modes live in this named file, which setRepeatMode and setShuffleMode
    // also write, unlike listIndex, which uses getPreferences.
    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev674155.app695224.AudioActivity",Context.MODE_PRIVATE);
    if (null != prefs)
    {
      // A missing key yields OFF. Enum.valueOf throws IllegalArgumentException if the stored
      // string names no RepeatMode constant.
      repeat = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // valueOf above never returns null, so these fallbacks apply only when no preferences object
    // is available.
    if (null == repeat)
    {
      // Use the playlist mode if available
      if (null != this.playlist)
      {
        repeat = this.playlist.repeatMode;
      }
      else
      {
        // Use current audio service instance
        repeat = this.audioService != null ? this.audioService.getRepeatMode() :
          Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Reads the shuffle mode saved by setShuffleMode under "PLAYLIST_MODE", defaulting to SEQUENTIAL
   * when the key is absent. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev674155.app695224.AudioActivity",Context.MODE_PRIVATE);
    if (null != prefs)
    {
      shuffle = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (null == shuffle)
    {
      // Use the playlist mode if available
      if (null != this.playlist)
      {
        shuffle = this.playlist.shuffleMode;
      }
      else
      {
        // Use current audio service instance
        shuffle = this.audioService != null ? this.audioService.getShuffleMode() :
          Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Saves the index of the first completely visible list item, along with the
   * playlist's player state and current track.
   */
  private void saveListIndex()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) comes back when no row is fully visible, as with an empty list or a row
      // taller than the view. 0 is stored instead.
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (null != prefs)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before this method returns.
          editor.commit();
        }
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to the sound name used in messages. Only TYPE_RINGTONE,
   * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundName(int ringtoneType)
  {
    String type;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        type = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        type = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        type = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return type;
  }

  /**
   * Before API 23 (M), WRITE_SETTINGS is granted at install time, so true is returned. From M on,
   * the user must allow it in system settings.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Attempts to set the specified track as the ringtone, notification, or alarm sound.
   * @param trackIndex Index of the track to set.
   * @param ringtoneType RingtoneManager.TYPE_ (1 = ringtone, 2 = notification, 4 = alarm).
   */
  private void setSound(int trackIndex, int ringtoneType)
  {
    // Make sure the external storage is available
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      // Get the track and set it
      if (null != this.playlist)
      {
        // An out-of-range index gives a null item and the error toast below instead of an
        // exception.
        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) :
            null;
        if (null != item)
        {
          // Checks run in order: live stream first, then ringtone on a device without telephony.
          // Notification and alarm sounds are allowed without a phone.
          if (item.type.isLive())
          {
            // Show a message that live streams cannot be set
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            // Show a message that this Android device does not have a phone radio
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Start a service to set the item as the selected ringtone, etc.
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service receives the item, the playlist folder and the type. Its result comes
            // back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER",
              this.playlist.folder);
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
            this.startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        // Show a message that the playlist was not found
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Show a message that external storage is needed
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
          this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reports whether the device has a phone radio. If no TelephonyManager is returned the answer is
   * true, so ringtone options are not hidden on that account.
   */
  private boolean hasPhone()
  {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (null != telephonyManager)
    {
      result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * Tells the user that the write settings permission is needed and then sends the user to
   * the Settings panel.  The result is a call to onActivityResult.
   * @param type Permission request code (PERMISSION_WRITE_RINGTONE, _NOTIFICATION or _ALARM).
   * @param index Index of the selected item in the playlist.
   */
  private void requestWriteSettings(final int type, int index)
  {
    // Save the current type and index
    this.pendingType = type;
    this.pendingIndex = index;

    // The type and index are stored first because the answer only arrives later, in
    // onActivityResult. Declining or dismissing resets both to -1.
    final String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Send the user to the Settings action
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings screen for this app only.
                intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                // REQUEST_WRITE_SETTINGS routes the return to its case in onActivityResult.
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Erase the current pending values
                Audio217122.this.pendingType = -1;
                Audio217122.this.pendingIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Erase the current pending values
            Audio217122.this.pendingType = -1;
            Audio217122.this.pendingIndex = -1;
          }
        });
    }

  /**
   * Requests a runtime permission to perform the specified operation, or performs it if the
   * permission is already granted.  The result of a request is a call to
   * onRequestPermissionsResult.
   * @param type Permission request code (PERMISSION_WRITE_RINGTONE, _NOTIFICATION or _ALARM).
   * @param index Index of the selected item in the playlist.
   */
  private void requestSetSound(final int type, int index)
  {
    // Save the current type and index
    this.pendingType = type;
    this.pendingIndex = index;
    // WRITE_EXTERNAL_STORAGE is needed in addition to WRITE_SETTINGS. The request code is the
    // PERMISSION_* type itself, and onRequestPermissionsResult switches on it to pick the sound
    // type.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Create a dialog to tell the user what we are doing and then request the permission
        final String msg = getString(R.string.file_save_permission_request);
        this.showConfirmDialog(msg,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingType is read here, after the dialog closes, so it still has to hold
                    // the type stored above.
                    ActivityCompat.requestPermissions(Audio217122.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Audio217122.this.pendingType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Erase the current pending values
                    Audio217122.this.pendingType = -1;
                    Audio217122.this.pendingIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                // Erase the current pending values
                Audio217122.this.pendingType = -1;
                Audio217122.this.pendingIndex = -1;
              }
            });
      }
      else
      {
        // Request the permission from the user
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else
    {
      // No need to ask again, so just set the sound
      switch (type)
      {
        case PERMISSION_WRITE_RINGTONE:
          this.setSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_WRITE_NOTIFICATION:
          this.setSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_WRITE_ALARM:
          this.setSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Erase the current pending values
      this.pendingType = -1;
      this.pendingIndex = -1;
    }
  }

  /**
   * Shows a confirmation dialog with the specified message.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSION_WRITE_RINGTONE:
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading the first entry.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission was granted.  Do the operation.
          this.setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_WRITE_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission was granted.  Do the operation.
          this.setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_WRITE_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Permission was granted.  Do the operation.
          this.setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared for every request code, including ones passed to the superclass.
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
        // Check to see if the system write settings capability is OK now
        if (this.canWriteSettings())
        {
          // Try to set the sound again
          if (this.pendingType != -1 && this.pendingIndex != -1)
          {
            // With WRITE_SETTINGS now allowed, go through requestSetSound again. It may still ask
            // for storage permission, and it clears the pending values once the sound is set.
            this.requestSetSound(this.pendingType, this.pendingIndex);
          }
        }
        else
        {
          // Erase the current pending values
          this.pendingType = -1;
          this.pendingIndex = -1;
        }
        break;

      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Populates the specified context menu with items for the selected
   * item.
   * @param menu The context menu to populate.
   * @param position Zero-based position in the playlist whose context menu should be shown.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each item's id is the playlist position and its group selects the action. That is how
    // onContextItemSelected recovers both.
    if (null != this.playlist && this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (null != item)
      {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio. Notification, alarm and share need only their
      // flags.
      if (this.canSetRingtone && this.hasPhone())
        menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (this.canSetNotification)
        menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.canSetAlarm)
        menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.canShare)
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Handles context menu item selection operations.
   * @param menuItem Menu item to process.
   * @return "true" if the menu item was handled, "false" if it was not.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    boolean itemSelected;
    int index = menuItem.getItemId();
    // An id of -1 carries no playlist position, so the item goes to the superclass.
    if (index != -1)
    {
      // Determine which group the item was selected on.  For ringtones, notification and alarm
      // sounds, the write settings permission is needed.
      switch (menuItem.getGroupId())
      {
        case GROUP_PLAY:
          this.playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_STREAM:
          this.playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_PAUSE:
          // If this is the playlist the service is playing and the item is playable, pause it.
          if (this.audioService != null && this.playlist != null)
          {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            boolean currentFlag = this.playlist.isSameAs(audioPlaylist);
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // playable. Otherwise the selection is still reported as handled.
            if (currentFlag && this.playlist.isCurrentIndex(index))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this,
                this.audioService.getClass());
              startService(audioIntent);
            }
          }
          break;

        case GROUP_STOP:
          // If this is the playlist the service is playing and the item is playable, stop it.
          if (this.audioService != null && this.playlist != null)
          {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            boolean currentFlag = this.playlist.isSameAs(audioPlaylist);
            if (currentFlag && this.playlist.isCurrentIndex(index))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this,
                this.audioService.getClass());
              startService(audioIntent);
            }
          }
          break;

        case GROUP_RESET:
          if (this.audioService != null && this.playlist != null)
          {
            boolean changed;
            Playlist audioPlaylist = this.audioService.getPlaylist();
            // If the service is on this list, its playing track is rewound. In either case the
            // saved progress for the chosen item's URL is reset to 0 when the cache service is
            // bound.
            if (this.playlist.isSameAs(audioPlaylist) && this.playlist.isCurrentIndex(index))
            {
              // Seek the playing track back to the beginning
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              this.audioService.seekTo(0);

              // Reset the saved position
              if (this.audioCacheService != null)
                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
              changed = true;
            }
            else if (this.audioCacheService != null)
            {
              // Reset the saved position
              this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
              changed = true;
            }
            else
            {
              changed = false;
            }
            // The list is redrawn only when something was reset.
            if (changed)
            {
              // Tell the list that the data changed
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        case GROUP_RINGTONE:
          if (this.canSetRingtone)
          {
            // WRITE_SETTINGS is checked first. Without it the user is sent to system settings, and
            // the storage permission is asked for after returning.
            if (this.canWriteSettings())
              this.requestSetSound(PERMISSION_WRITE_RINGTONE, index);
            else
              this.requestWriteSettings(PERMISSION_WRITE_RINGTONE, index);
          }
          break;

        case GROUP_NOTIFICATION:
          if (this.canSetNotification)
          {
            if (this.canWriteSettings())
              this.requestSetSound(PERMISSION_WRITE_NOTIFICATION, index);
            else
              this.requestWriteSettings(PERMISSION_WRITE_NOTIFICATION, index);
          }
          break;

        case GROUP_ALARM:
          if (this.canSetAlarm)
          {
            if (this.canWriteSettings())
              this.requestSetSound(PERMISSION_WRITE_ALARM, index);
            else
              this.requestWriteSettings(PERMISSION_WRITE_ALARM, index);
          }
          break;

        case GROUP_SHARE:
          if (this.canShare)
          {
            // Create a 'send' intent with the selected item's text
            Intent sharingIntent = null;
            String title;
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(index);
              if (null != item)
              {
                title = formatTrackTitle(item);
                if (title.length() == 0)
                {
                  title = getString(R.string.listening_to, NowPlayingText.getText(this,
                      this.nowPlayingId));
                }

                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
              }
              else
              {
                // Show a message that the item could not be found
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              // Show a message that there is no playlist
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }

            if (null != sharingIntent)
            {
              // Start the share flow
              this.startActivity(sharingIntent);
            }
          }
          break;

        case GROUP_TRACK_INFO:
          if (null != this.playlist)
          {
            AudioItem item = this.playlist.getItem(index);
            if (null != item)
            {
              item.type.isLive();
              // trackInfoItem must be set before showDialog, because onPrepareDialog for the wait
              // dialog reads it to start the fetch.
              this.trackInfoItem = item;
              this.showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          }
          break;

        case GROUP_DOWNLOAD:
          if (null != this.playlist)
          {
            AudioItem item = this.playlist.getItem(index);
            // Live streams and items that are not cacheable are never downloaded.
            if (null != item && item.isDownloadable() && !item.type.isLive())
            {
              // A bound cache service is called directly; otherwise an intent starts
              // AudioCacheService. The third argument and AUTOPLAY are true here and false for
              // GROUP_NO_RELOAD_DOWNLOAD.
              if (this.audioCacheService != null)
              {
                // Use the service connection to start the download
                this.audioCacheService.download(item.uri, false, true);
              }
              else
              {
                // Start the download service
                Intent download = new Intent(
                    "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
                download.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                startService(download);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case GROUP_NO_RELOAD_DOWNLOAD:
          if (null != this.playlist)
          {
            AudioItem item = this.playlist.getItem(index);
            if (null != item && item.isDownloadable() && !item.type.isLive())
            {
              if (this.audioCacheService != null)
              {
                // Use the service connection to start the download
                this.audioCacheService.download(item.uri, false, false);
              }
              else
              {
                // Start the download service
                Intent download = new Intent(
                    "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
                download.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                startService(download);
              }
            }
          }
          break;

        // Cancelling needs the bound cache service. Unlike download and delete, there is no intent
        // to fall back on.
        case GROUP_CANCEL_DOWNLOAD:
          if (null != this.playlist && this.audioCacheService != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if (null != item)
            {
              this.audioCacheService.cancelDownload(item.uri);
            }
          }
          break;

        case GROUP_DELETE_DOWNLOAD:
          if (null != this.playlist)
          {
            AudioItem item = this.playlist.getItem(index);
            if (null != item)
            {
              if (this.audioCacheService != null)
              {
                // Use the service connection to delete the file
                this.audioCacheService.deleteCachedFile(item.uri);
              }
              else
              {
                // Start the delete service
                Intent download = new Intent(
                    "com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
                startService(download);
              }
            }
          }
          break;

        // Unknown groups return the superclass result directly and skip itemSelected below.
        default:
          return super.onContextItemSelected(menuItem);
      }
      itemSelected = true;
    }
    else
    {
      itemSelected = super.onContextItemSelected(menuItem);
    }
    return itemSelected;
  }

  /**
   * Determines whether the specified URL differs from the last one whose
   * metadata could not be read.
   * @param url URL to check.
   * @return True if the URL is not null and differs from the last bad URL.
   */
  private boolean isNewBadHtml(String url)
  {
    // A null URL is never new, so a live item without a URL gets its info shown with empty data
    // and no request.
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Creates the view for the activity.
   * @param savedInstanceState Instance state to restore, if needed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Call "super" to set the view up
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio217122_activity_title);

    // Inflate the music controls
    ViewStub controlsViewStub = (ViewStub)this.findViewById(R.id.music_controls);
    if (controlsViewStub != null)
    {
      // The stub is inflated before the button lookups below, so views from the controls layout
      // can be found by them.
      controlsViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      controlsViewStub.setInflatedId(-1);
      View controlsView = controlsViewStub.inflate();
      if (controlsView == null)
      {
        // Unable to inflate the view stub - hide it
        controlsViewStub.setVisibility(View.GONE);
      }
    }

    // Get the player buttons and attach the listeners.
    if (null == this.playButton)
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    if (null != this.playButton)
    {
      this.playButton.setOnClickListener(this);
    }

    if (null == this.pauseButton)
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    if (null != this.pauseButton)
    {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if (null != button)
      button.setOnClickListener(this);
    button = (ImageButton)this.findViewById(R.id.next);
    if (null != button)
      button.setOnClickListener(this);

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (null != button)
      button.setOnClickListener(this);
    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (null != button)
      button.setOnClickListener(this);

    // refreshList and saveListIndex rely on layoutManager being the manager attached here.
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    // If this activity is being recreated, retrieve the values
    boolean hasTrackInfo = false;
    if (null != savedInstanceState)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null item means a metadata fetch was under way at save time. hasTrackInfo then makes
      // the playlist load below use a max age of 0.
      if (null != this.trackInfoItem)
        hasTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Reapply the saved status text. setTrackTitle also looks up and caches the title view.
      if (null != this.statusText)
        this.setTrackTitle(this.statusText);

      this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // No track is waiting to start
    this.pendingTrackStart = false;

    // Load or build the playlist unless the playlist manager is already loading it.
    if (!Audio217122_PlaylistManager.isLoading(this))
    {
      // An expandable playlist is loaded asynchronously by the playlist manager and arrives
      // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The Refresh action is offered only for
      // such a list.
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio217122_track_types, R.array.Audio217122_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the saved
        // playlist. While track info is showing or was being fetched at save time, 0 is passed
        // instead.
        this.loadPlaylist((this.showingTrackInfo || hasTrackInfo) ? 0L : 86400000L);
      }
      else
      {
        // A static playlist is built at once from the four resource arrays, so the list can be
        // filled here without waiting for a broadcast.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio217122/playlist_695224_674155_217122";
        pe = pe.addTracks(this, R.array.Audio217122_track_files,
          R.array.Audio217122_track_titles, R.array.Audio217122_track_descriptions,
          R.array.Audio217122_track_types);
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.loadShuffleMode();
        pe.repeatMode = this.loadRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        this.playlist = pe.build();
        this.refreshList();
      }
    }
    else
    {
      // Only a new activity recomputes expandability; a restored one keeps the values read from
      // the bundle. The chained assignment gives needRefreshAction the same result.
      if (null == savedInstanceState)
      {
        // The playlist manager is currently loading, but this is a new
        // activity, so check if the playlist is expandable.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio217122_track_types, R.array.Audio217122_track_files);
      }
      // See if the playlist is expanding
      if (Audio217122_PlaylistManager.isExpanding(this))
        this.startRefresh();
    }

    // Make the volume keys control the music stream.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add the banner
    AdManager.showBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get the device rotation
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
      getDefaultDisplay();
    if (null != display)
    {
      this.rotation = display.getRotation();
    }

    // Apply the default colors from the toolbar theme
    this.applyTheme(-1);
  }

  /**
   * Creates a checkable options menu with standard items.
   * @param menu Menu to create.
   * @return True since the menu has been created.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu items to the specified menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Add the share icon if enabled
    if (this.showShareAction)
    {
      // Show the Share action in the toolbar.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (null != item)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Add the 'refresh' action if needed.
    if (this.needRefreshAction)
    {
      // refreshItem is kept so startRefresh can animate it later. If startRefresh ran before the
      // menu existed, it only set startProgressPending, and that is honoured here.
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressPending)
        this.startRefresh();
    }
    else
    {
      // With refreshItem null, startRefresh only records the pending flag.
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (null != this.trackInfoTask)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }

  /**
   * Handle selection of options menu items.
   * @param item Item selected by the user.
   * @return True if the item's action was handled, otherwise false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId)
    {
      case R.id.share:
      {
        // Build the text to share from the service's current track, or the playlist's
        String trackName = "";
        // The service's track is used only once it is prepared, and a name equal to the no_track
        // text is not shared. The URL is appended after a space when the item has one.
        if (this.audioService != null && this.audioService.isPrepared())
        {
          // Get the title of the current track from the service.  Also
          // add the track's URL, if available.
          String name = this.audioService.getNowPlayingText();
          if (null != name && name.length() > 0 &&
            !name.equals(this.getString(R.string.no_track)))
            trackName = this.getString(R.string.listening_to, name);

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (null != currentItem && currentItem.isRemote())
          {
            if (trackName.length() > 0)
              trackName += " ";
            trackName += currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
          // Without a prepared service, fall back to the playlist's current item; -1 means there
          // is none.
          trackName = formatTrackTitle(this.playlist.getCurrentItem());
        }
        // If nothing else produced text, share the now-playing text instead.
        if (trackName.length() == 0)
        {
          trackName = this.getString(R.string.listening_to,
              NowPlayingText.getText(this, this.nowPlayingId));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
        this.startActivity(sharingIntent);
        result = true;
        break;
      }

      case R.id.stop:
        // Tell the service to stop
        if (null != this.audioService)
        {
          Intent audioIntent = new Intent(this.audioService.getStopAction(), null,
            this, this.audioService.getClass());
          startService(audioIntent);
        }
        result = true;
        break;

      // The list position is saved first, so refreshList can scroll back to it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        // Save the list position and expand the playlist again
        this.saveListIndex();
        this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (null != this.playlist)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (null != this.playlist)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (null != this.playlist)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      default:
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Pause the activity.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    // saveListIndex writes with commit, so the position is stored before any later refreshList
    // reads it.
    this.saveListIndex();

    // We're not being re-created, so clear this flag
    this.retainingInstance = false;
  }

  /**
   * Shows the metadata dialog for audioItem. data may be null or ShoutcastInfo.empty(); in both cases
   * only the item's title and description are shown. The UI work is posted to the handler created
   * with this activity.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo data)
  {
    // The fetch is over, so the task and item are cleared before posting. A save from here on does
    // not restore a pending fetch.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (null != this.handler)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Remove the wait dialog and show the track metadata dialog
          Audio217122.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
          // The empty marker is compared by reference, so only that exact instance counts as
          // empty.
          if (null != data && data != ShoutcastInfo.empty())
          {
            String eol = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0)
            {
              // With a song title, the dialog title is the item title, two line separators, then
              // the song title. For example, "Radio" and "Song" give "Radio\n\nSong" where the
              // separator is \n.
              Audio217122.this.trackInfoTitle = audioItem.title +
                eol + eol + data.getSongTitle();
            }
            else
            {
              Audio217122.this.trackInfoTitle = audioItem.title;
            }

            StringBuilder sb = new StringBuilder();
            // Any non-zero online value counts as online. Listener counts and bitrate go through
            // string resources, one per line.
            sb.append(data.online != 0 ? Audio217122.this.getString(R.string.metadata_status_online)
              : Audio217122.this.getString(R.string.metadata_status_offline));
            sb.append(eol).append(Audio217122.this.getString(R.string.metadata_current_listeners,
              data.currentListeners, data.uniqueListeners));
            sb.append(eol).append(Audio217122.this.getString(R.string.metadata_peak_listeners,
              data.peakListeners));
            sb.append(eol).append(Audio217122.this.getString(R.string.metadata_max_listeners,
              data.maxListeners));
            sb.append(eol).append(Audio217122.this.getString(R.string.metadata_bitrate, data.bitrate));
            Audio217122.this.trackInfoShoutcast = sb.toString();
          }
          else
          {
            Audio217122.this.trackInfoTitle = audioItem.title;
            Audio217122.this.trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared so fields from an earlier dialog are not shown for
          // a stream.
          Audio217122.this.trackInfoArtist = "";
          Audio217122.this.trackInfoAlbum = "";
          Audio217122.this.trackInfoYear = "";
          Audio217122.this.trackInfoDescription = audioItem.description;
          // A new dialog starts at the top. showingTrackInfo tells a recreated activity that the
          // dialog was open.
          Audio217122.this.trackInfoScrollY = 0;
          Audio217122.this.showingTrackInfo = true;
          Audio217122.this.showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Called as the dialog is about to be shown.  Use this to set the text
   * values.
   * @param id ID of the dialog to set up, as defined above.
   * @param dialog Dialog to prepare.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Make sure the default code does its thing
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // Fields are filled only while showingTrackInfo is set and the view from onCreateDialog
        // exists. Each section (heading, line and text) is hidden when its text is null or empty.
        if (this.showingTrackInfo)
        {
          if (null != Audio217122.this.trackInfoView)
          {
            // Set the title text
            TextView titleView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.title_text);
            if (null != titleView)
            {
              // An empty or null title shows the track_has_no_title text.
              if (null != this.trackInfoTitle && this.trackInfoTitle.length() > 0)
                titleView.setText(this.trackInfoTitle);
              else
                titleView.setText(getString(R.string.track_has_no_title));
            }

            // Set the artist, album, and year labels and text
            View artistLabel = Audio217122.this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = Audio217122.this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.artist_text);
            if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0)
            {
              if (artistLabel != null)
                artistLabel.setVisibility(View.VISIBLE);
              if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
              if (artistView != null)
              {
                artistView.setText(this.trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (artistLabel != null)
                artistLabel.setVisibility(View.GONE);
              if (artistLine != null)
                artistLine.setVisibility(View.GONE);
              if (artistView != null)
                artistView.setVisibility(View.GONE);
            }

            View albumLabel = Audio217122.this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = Audio217122.this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.album_text);
            if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0)
            {
              if (albumLabel != null)
                albumLabel.setVisibility(View.VISIBLE);
              if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);
              if (albumView != null)
              {
                albumView.setText(this.trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (albumLabel != null)
                albumLabel.setVisibility(View.GONE);
              if (albumLine != null)
                albumLine.setVisibility(View.GONE);
              if (albumView != null)
                albumView.setVisibility(View.GONE);
            }

            View yearLabel = Audio217122.this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = Audio217122.this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.year_text);
            if (null != this.trackInfoYear && this.trackInfoYear.length() > 0)
            {
              if (yearLabel != null)
                yearLabel.setVisibility(View.VISIBLE);
              if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);
              if (yearView != null)
              {
                yearView.setText(this.trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (yearLabel != null)
                yearLabel.setVisibility(View.GONE);
              if (yearLine != null)
                yearLine.setVisibility(View.GONE);
              if (yearView != null)
                yearView.setVisibility(View.GONE);
            }

            // Update the Shoutcast status
            View shoutcastLabel = Audio217122.this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = Audio217122.this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0)
            {
              if (shoutcastLabel != null)
                shoutcastLabel.setVisibility(View.VISIBLE);
              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);
              if (shoutcastView != null)
              {
                shoutcastView.setText(this.trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (shoutcastLabel != null)
                shoutcastLabel.setVisibility(View.GONE);
              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);
              if (shoutcastView != null)
                shoutcastView.setVisibility(View.GONE);
            }

            // Update the description
            View descriptionLabel = Audio217122.this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = Audio217122.this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)Audio217122.this.trackInfoView.findViewById(R.id.description_text);
            if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0)
            {
              if (descriptionLabel != null)
                descriptionLabel.setVisibility(View.VISIBLE);
              if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);
              if (descriptionView != null)
              {
                descriptionView.setText(this.trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                ScrollView scrollView = (ScrollView) Audio217122.this.trackInfoView.
                    findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                  final ScrollView scrollViewFinal = scrollView;
                  // The scroll is posted so it runs after the dialog's views have been laid out.
                  // Scrolling before layout has no content height to move into.
                  scrollView.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollViewFinal.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else
            {
              if (descriptionLabel != null)
                descriptionLabel.setVisibility(View.GONE);
              if (descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);
              if (descriptionView != null)
                descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_WAIT_FOR_TRACK_INFO:
        // The fetch starts here, so trackInfoItem must be set before
        // showDialog(DIALOG_WAIT_FOR_TRACK_INFO). A null item only closes the wait dialog.
        final AudioItem item = this.trackInfoItem;
        if (item != null)
        {
          // Live streams fetch station metadata. A URL equal to the last failed one, or a null
          // URL, skips the request and shows the item with empty data.
          if (item.type.isLive())
          {
            // Make sure the URL is different from the most recent request that
            // failed.
            if (isNewBadHtml(item.uri))
            {
              this.trackInfoItem = item;
              // A null result records the URL as bad. Reopening info for the same stream then
              // skips the request until a different URL fails and takes its place.
              MetadataTask.TrackCallback callback = new MetadataTask.TrackCallback()
              {
                @Override
                public void onShoutcastInfo(ShoutcastInfo data)
                {
                  // Remember the URL so a failed request is not repeated
                  if (null == data)
                    Audio217122.this.lastBadHtml = item.uri;
                  Audio217122.this.showTrackInfo(item, data);
                }
              };
              MetadataTask metadataTask = new MetadataTask(callback);
              this.trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            }
            else
            {
              // The URL is the same as the last one that failed
              this.showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            this.trackInfoItem = item;
            TrackInfoListener callback = new TrackInfoListener()
            {
              @Override
              public void onTrackInfo(TrackInfo info)
              {
                // Fill in the track info from the file's metadata
                Audio217122.this.trackInfoTitle = item.title;
                Audio217122.this.trackInfoArtist = "";
                Audio217122.this.trackInfoAlbum = "";
                Audio217122.this.trackInfoYear = "";
                // extractMetadata returns null for an absent key, so artist, album and year may
                // end up null; onPrepareDialog hides null and empty fields alike. The title is
                // replaced only by a non-empty one.
                if (null != info)
                {
                  String title = info.title;
                  if (null != title && title.length() > 0)
                    Audio217122.this.trackInfoTitle = title;
                  Audio217122.this.trackInfoArtist = info.artist;
                  Audio217122.this.trackInfoAlbum = info.album;
                  Audio217122.this.trackInfoYear = info.year;
                }
                Audio217122.this.trackInfoShoutcast = "";
                Audio217122.this.trackInfoDescription = item.description;
                // Clearing the task and item here means a later save does not restore a pending
                // fetch.
                Audio217122.this.trackInfoTask = null;
                Audio217122.this.trackInfoItem = null;

                // Replace the wait dialog with the track info dialog
                Audio217122.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                Audio217122.this.trackInfoScrollY = 0;
                Audio217122.this.showingTrackInfo = true;
                Audio217122.this.showDialog(DIALOG_TRACK_INFO);
              }
            };
            if (item.isAsset())
            {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              this.trackInfoTask = assetTask;
              try
              {
                // The URL is relative to the playlist's asset folder.
                String url = item.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // The asset path is relative to the playlist folder: folder "music" and url
                // "a.mp3" give "music/a.mp3". A null or empty folder leaves the url unchanged.
                if (null != folder && !"".equals(folder))
                  url = folder + "/" + url;
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
                // The task fields are cleared before posting, so the wait dialog's cancel listener
                // finds nothing to cancel. The item is then shown without metadata.
                this.trackInfoTask = null;
                this.trackInfoItem = null;

                if (null != this.handler)
                {
                  this.handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      // Show the track info without metadata
                      showTrackInfo(item, ShoutcastInfo.empty());
                    }
                  });
                }
              }
            }
            else
            {
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              this.trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else if (null != this.handler)
        {
          // The removal and its toast are posted to the handler rather than done while the dialog
          // is still being prepared.
          this.handler.post(new RemoveDialogRunnable(this));
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        Audio217122.this.trackInfoView = inflater.
          inflate(R.layout.audio_track_info, null);

        // Create the info dialog
        android.support.v7.app.AlertDialog.Builder builder =
          new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
            setView(Audio217122.this.trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              // Any button or a cancel clears showingTrackInfo, so a later recreation does not
              // reopen the dialog.
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Clear the flag
                Audio217122.this.showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                // Clear the flag
                Audio217122.this.showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;

      case DIALOG_WAIT_FOR_TRACK_INFO:
        ProgressDialog dlg = new ProgressDialog(this);
        dialog = dlg;
        dlg.setMessage(this.getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (null != Audio217122.this.trackInfoTask)
            {
              // Cancel the task and clear the fields
              Audio217122.this.trackInfoTask.cancel(true);
              Audio217122.this.trackInfoTask = null;
              Audio217122.this.trackInfoItem = null;
              // The dialog is removed here only when a task was running.
              Audio217122.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Sets the checked state of the options menu items before showing.
   * @param menu Menu to prepare for display.
   * @return True if the menu is ready to be shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Get references to the actions we need to modify based on modes
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (null != shuffleItem)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (null != shuffleSubMenu)
      {
        // Check states come from the saved preferences, so the menu matches the indicators even
        // before a playlist exists.
        MenuItem submenuItem = shuffleSubMenu.findItem(
            this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (submenuItem != null)
          submenuItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (null != repeatItem)
    {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if (null != repeatSubmenu)
      {
        // Update the state of the submenu items based on the current status
        int menuItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = this.loadRepeatMode();
        switch (mode)
        {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem submenuItem = repeatSubmenu.findItem(menuItemId);
        if (submenuItem != null)
          submenuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   * @return Object to be retained.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Restores the state saved at the end of the previous running instance.
   * @param savedInstanceState Instance state to restore, if needed.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Resume the activity.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Static playlists need nothing here. An expandable one is expanded again if the manager last
    // expanded it, or reloaded with a one-day maximum age if it last saved it. Other statuses
    // leave it alone.
    if (this.playlistExpandable)
    {
      AdManager.isEnabled();

      // Expand or reload the playlist depending on what the manager did last
      PlaylistStatus status = Audio217122_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        this.expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        this.loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!this.serviceBound && !this.serviceBinding)
    {
      // serviceBinding stops a second bind while the first connection is still pending; playTrack
      // checks and sets the same flags.
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound)
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
          this.cacheConnection, BIND_AUTO_CREATE);

    // Register the broadcast receivers
    if (null == this.audioServiceReceiver)
    {
      // Receivers are created only when null and are unregistered and nulled in onStop, so each
      // start registers each receiver once.
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (null != this.audioServiceReceiver)
        registerReceiver(this.audioServiceReceiver, filter);
    }
    if (null == this.ringtoneReceiver)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (null != this.ringtoneReceiver)
        registerReceiver(this.ringtoneReceiver, filter);
    }
    if (null == this.playlistManagerReceiver)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != this.playlistManagerReceiver)
        registerReceiver(this.playlistManagerReceiver, filter);
    }
    // This refreshes the seek bar with whatever service reference is held; onServiceConnected
    // repeats it once bound.
    this.updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved only for expandable lists and only while the manager is not busy, so a
    // save does not overlap a load or expansion.
    if (this.playlistExpandable && !Audio217122_PlaylistManager.isSaving(this))
      this.savePlaylistState();
    if (null != this.cacheUpdateTask)
    {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }
    // Only a completed bind is undone. Both flags are cleared so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (null != this.audioServiceReceiver)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (null != this.ringtoneReceiver)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (null != this.playlistManagerReceiver)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefresh();
  }

  /**
   * Identifies the bits and pieces that should be saved so they can be
   * restored when the activity is recreated.
   * @param outState Instance state to save.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Keys written here must match the ones read in onCreate, including the "LastBad7Html"
    // spelling.
    super.onSaveInstanceState(outState);

    if (null != this.trackInfoItem)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && null != this.trackInfoView)
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        // The scroll offset is saved only while the dialog is showing; otherwise onCreate restores
        // 0.
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * OFF and unknown modes show the plain icon in the inactive color. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView image = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (image != null)
    {
      switch (mode)
      {
        case OFF:
          image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          image.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          image.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        default:
          image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service, the playlist, the indicator and the "REPEAT_MODE"
   * preference read by loadRepeatMode. A null or empty message shows no toast, which is how the
   * options menu calls it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Apply the mode to the service and the playlist
    if (null != this.audioService)
    {
      this.audioService.setRepeatMode(mode);
    }

    if (null != this.playlist)
    {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIndicator(mode);

    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev674155.app695224.AudioActivity",
        Context.MODE_PRIVATE);
    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (null != message && message.length() > 0)
      this.showToast(message);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (null != shuffleButton)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        // SHUFFLE changes only the tint and keeps the current drawable.
        case SHUFFLE:
          shuffleButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the shuffle mode to both playlists, the indicator and the "PLAYLIST_MODE" preference
   * read by loadShuffleMode. Choosing SHUFFLE reshuffles the activity's list every time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Apply the mode to the activity's playlist
    if (null != this.playlist)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }

    // Apply the mode to the service's playlist
    Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (playlist != null)
    {
      // With no activity playlist, the service's list is always reshuffled on SHUFFLE.
      playlist.shuffleMode = mode;

      // Only shuffle the service's list if it does not match the activity's list.
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
        (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true))
      {
        playlist.shuffle();
      }
    }

    // Tell the action view to update its state
    this.updateShuffleIndicator(mode);

    // Save the value in preferences
    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev674155.app695224.AudioActivity",
        Context.MODE_PRIVATE);
    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (null != message && message.length() > 0)
      this.showToast(message);

  }

  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public void onClick(View v)
  {
    if (null != v)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (null != this.audioService)
        {
          // Set the playlist on the service and start the current track.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent audioIntent = new Intent(this.audioService.getPlayAction(), null,
              this, this.audioService.getClass());
          // The start intent carries the playlist's current index, or 0 without a playlist.
          audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
          startService(audioIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        // Tell the service to pause
        if (null != this.audioService)
        {
          Intent audioIntent = new Intent(this.audioService.getPauseAction(), null,
            this, this.audioService.getClass());
          startService(audioIntent);
        }
      }
      else if (id == R.id.stop)
      {
        // Tell the service to stop
        if (null != this.audioService)
        {
          Intent audioIntent = new Intent(this.audioService.getStopAction(), null,
            this, this.audioService.getClass());
          startService(audioIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // Go to the previous track in the service, or in the list if the service is not playing it
        if (this.isPlayingCurrent())
        {
          Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null,
            this, this.audioService.getClass());
          startService(audioIntent);
        }
        else
        {
          if (null != this.playlist)
          {
            // When the service is not on this list, Previous and Next only move the list's current
            // item and redraw; nothing plays.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        // Go to the next track in the service, or in the list if the service is not playing it
        if (this.isPlayingCurrent())
        {
          Intent audioIntent = new Intent(this.audioService.getNextAction(), null,
            this, this.audioService.getClass());
          startService(audioIntent);
        }
        else
        {
          if (null != this.playlist)
          {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The toggle reads the saved preference, not the playlist field.
        if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              this.getString(R.string.audio_shuffle_is_on));
        else
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              this.getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycle through the repeat modes
        Playlist.RepeatMode mode = this.loadRepeatMode();
        // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
        // saved preference.
        switch (mode)
        {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              this.getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              this.getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF,
              this.getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Apply the new theme.
   * @param color Color to use for the controls, or -1 to use the toolbar theme's color.
   */
  private void applyTheme(int color)
  {
    // -1 is also the int value of opaque white (0xFFFFFFFF), so a caller cannot pass pure white as
    // an explicit color; it selects the theme color instead. When the toolbar theme attribute
    // resolves to 0, activeColor keeps its previous value.
    if (color == -1)
    {
      // No color was provided, so use the default color from the theme
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
      }
    }
    else
    {
      // A color was provided
      this.activeColor = color;
    }

    // The inactive color starts equal to the active one. It is replaced only when the toolbar
    // theme is found, with activeColor passed as the default.
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, themeId),
          this.activeColor);
    }

    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (null != imageView)
      imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.pause);
    if (null != imageView)
      imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (null != textView)
      textView.setTextColor(this.activeColor);
    textView = (TextView)this.findViewById(R.id.time_current);
    if (null != textView)
      textView.setTextColor(this.activeColor);

    imageView = (ImageView)this.findViewById(R.id.prev);
    if (null != imageView)
      imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.next);
    if (null != imageView)
      imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (null != imageView)
      imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (null != imageView)
      imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

    textView = (TextView)this.findViewById(R.id.time_total);
    if (null != textView)
      textView.setTextColor(this.activeColor);
  }

  /**
   * Receives the toolbar color and the theme accent. -1 is the int value of opaque white
   * (0xFFFFFFFF), so a white toolbar color counts as "not given" and leaves the controls
   * background alone. A -1 accent makes applyTheme use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int themeAccentColor)
  {
    // Set the controls background color if a background color is specified
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (null != controlsLayout)
      {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    // Apply the theme's color scheme
    this.applyTheme(themeAccentColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Displays the provided message using the shared toast in the activity.
   * @param message Message text to display.
   */
  private void showToast(String message)
  {
    if (null != message && message.length() > 0)
    {
      // One Toast is reused, so a new message replaces the text of the current toast instead of
      // queuing another.
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Determines whether the audio service is using this activity's playlist.
   */
  private boolean isPlayingCurrent()
  {
    boolean result = false;
    if (null != this.audioService && this.playlist != null)
    {
      Playlist audioPlaylist = this.audioService.getPlaylist();
      result = this.playlist.isSameAs(audioPlaylist);
    }
    return result;
  }

  /**
   * Returns true if the cached file for the specified URL exists.
   */
  private boolean isCachedFileAvailable(String url)
  {
    // The checks short-circuit, so the file system is touched only with a bound cache service and
    // a non-empty URL.
    return this.audioCacheService != null && null != url && url.length() > 0 &&
        new File(this.audioCacheService.getFilePath(url)).exists();
  }

  /**
   * Hands the specified playlist to the audio service, keeping the service's current track
   * if the service is playing a matching list.
   * @param newPlaylist Playlist to give to the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (null != this.audioService && null != newPlaylist)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (null != servicePlaylist)
      {
        Playlist.sync();
        // When the service's list passes isEqualTo against this.playlist (already the new list
        // when called from the receivers), the new list is handed over without a track search.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // Leave the service alone if it is playing a different list
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          // Find the service's current track in the new playlist
          int selectedIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is used only when it is set and its item matches the service's
          // current item. Otherwise the current item is looked up in the new list, first as an
          // item and then by URL.
          if (selectedIndex == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
              this.audioService.getCurrentItem()))
          {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null)
            {
              selectedIndex = newPlaylist.indexOf(item);

              // If the item wasn't found, search for the URL
              if (selectedIndex == -1)
                selectedIndex = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              selectedIndex = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(selectedIndex))
            newPlaylist.setCurrentIndex(selectedIndex);
        }
        // The new list takes the service's playback state, so the UI reflects what the service is
        // doing.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service has no playlist yet. The early return above is the only path
      // on which the service keeps its old list.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Starts the refresh animation, or marks it to start once the refresh action exists.
   */
  private void startRefresh()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressPending = false;
    }
    else
    {
      // The menu may not exist yet. onCreateOptionsMenu starts the animation once refreshItem is
      // set.
      this.startProgressPending = true;
    }
  }

  /**
   * Stops the refresh animation.
   */
  private void stopRefresh()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
    // the animation.
    this.startProgressPending = false;
  }

  /**
   * Sets up the seek bar, times and controls for the current track.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (null != this.seekBar)
    {
      // The seek bar is only enabled if the service is playing this playlist.
      if (null != this.audioService && this.isPlayingCurrent())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          // Get the initial seek position and duration
          int position;
          // The maximum is the service's duration, on the same scale as getPosition and the
          // position broadcasts.
          this.seekBar.setMax(this.audioService.getDuration());

          // A null titleView means no title was set since the last playTrack or onStop, so the
          // service's track name is shown.
          if (this.titleView == null)
            this.setTrackTitle(this.audioService.getNowPlayingText());
          position = this.audioService.getPosition();
          // When the service reports -1, no position is known, and the bar and label show 0 and
          // 0:00.
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1)
            this.setTotalTime(TimeFormatter.format(duration));
          else
            this.setTotalTime("0:00");

          // If the track is playing, start updating the progress
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000);
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        // Hook up the listener
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            // fromTouch is false when this code calls setProgress itself (progress runnable,
            // position broadcasts), so only a drag by the user seeks the service. The time label
            // follows the thumb even when the service is on another list.
            if (fromTouch && audioService != null)
            {
              if (isPlayingCurrent())
                audioService.seekTo(progress);
              Audio217122.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Controls are updated only when the service is on this list; otherwise the bar is just
        // disabled.
        this.updateControls(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Sets the total time string.
   * @param time Duration as a formatted time string.
   */
  private void setTotalTime(String time)
  {
    if (null == this.totalTimeView)
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    if (null != this.totalTimeView)
      this.totalTimeView.setText(time);

  }

  /**
   * Sets the current time string.
   * @param time Playback position as a formatted time string.
   */
  private void setCurrentTime(String time)
  {
    if (null == this.currentTimeView)
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    if (null != this.currentTimeView)
      this.currentTimeView.setText(time);
  }

  /**
   * Updates the controls to reflect the playing state.
   * @param playing 'True' if the track is playing, 'false' if not.
   */
  private void updateControls(boolean playing)
  {
    // Only show the pause button if the service is playing this playlist.
    boolean isThisAttached = playing && this.isPlayingCurrent();
    // Pause is shown only while playing with the service on this list; in every other case Play is
    // shown.
    if (null == this.playButton)
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    if (null != this.playButton)
    {
      if (isThisAttached)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (null == this.pauseButton)
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    if (null != this.pauseButton)
    {
      if (isThisAttached)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   * @param checkInterval Maximum age of the saved playlist, in milliseconds.
   */
  private void loadPlaylist(long checkInterval)
  {
    Intent intent = new Intent(
        "com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.LOAD", null,
      this, Audio217122_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
      "Audio217122_playlist.json");
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes the
    // receiver expand the list from resources.
    intent.putExtra(
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
      checkInterval);
    this.startService(intent);
  }

  /**
   * Save the current playlist state.
   */
  private void savePlaylistState()
  {
    Intent intent = new Intent(
        "com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.SAVE", null,
      this, Audio217122_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
      "Audio217122_playlist.json");
    // The playlist travels through the manager's static setter, not the intent, so it has to be
    // set before the SAVE action is handled.
    Audio217122_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Builds the share text: the title, then artist, album and year in parentheses, then the URL,
   * all wrapped in the listening_to string. Example: title "Song", artist "Band", no album, year
   * "1999" and url "u" give "Song (Band, 1999) u". An empty title uses the URL alone with no
   * parentheses; a null item gives an empty name.
   */
  private String formatTrackTitle(AudioItem item)
  {
    String trackName = "";
    if (null != item)
    {
      String temp;
      trackName = item.title;
      if (null != trackName && trackName.length() > 0)
      {
        temp = item.artist;
        String artist = null != temp && temp.length() > 0 ? temp : null;
        temp = item.album;
        String album = null != temp && temp.length() > 0 ? temp : null;
        temp = item.year;
        String year = (null != temp && temp.length() > 0 ? temp : null);
        if (null != artist || null != album || null != year)
        {
          trackName += " (";
          if (artist != null)
          {
            trackName += artist;
            if (album != null)
              trackName += ", " + album;
            if (year != null)
              trackName += ", " + year;
          }
          else if (album != null)
          {
            trackName += album;
            if (year != null)
              trackName += ", " + year;
          }
          else if (year != null)
          {
            trackName += year;
          }
          trackName += ")";
        }

        // Add the URL after the info
        if (item.isRemote())
        {
          if (trackName.length() > 0)
            trackName += " ";
          trackName += item.uri;
        }
      }
      else
      {
        trackName = item.uri;
      }

      // Covers a null URL on an item without a title.
      if (null == trackName)
        trackName = "";
    }
    String title = this.getString(R.string.listening_to, trackName);
    return title;
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0)
    {
      this.playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Audio217122_activity_title);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Brings the cache entries for the playlist in line with the files on disk and the service
   * state, off the UI thread. The activity field must be set before execute. A true result
   * triggers one list redraw.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio217122 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean hasChanged = false;

      if (null != this.activity.playlist && null != this.activity.audioCacheService)
      {
        boolean deleteCachedFlag = CacheSettings.isAutoDelete();
        boolean queueCachedFlag = CacheSettings.isAutoDownload();
        if (null != this.activity.audioService)
        {
          boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // currentItem is the service's track only when the service plays this list. Otherwise it
          // is AudioItem.empty(), and the status update below is skipped because sameList is
          // false.
          AudioItem currentItem = sameList ?
            this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          // isCancelled is checked on every item, so a cancel from onStop ends the loop at the
          // next item.
          for (int index = 0; index < size && !isCancelled(); ++index)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (null != item)
            {
              String url = item.uri;
              boolean found = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

                // Mark completed items as incomplete unless their file is verified to exist
                if (cacheItem.complete && !(deleteCachedFlag && this.activity.isCachedFileAvailable(url)))
                {
                  // A completed entry stays complete only when delete is enabled and its file
                  // exists. In every other case it is marked incomplete.
                  this.activity.audioCacheService.setComplete(url, false);
                  hasChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are started only when queueing is enabled. Live and non-cacheable
                // items are skipped.
                if (queueCachedFlag && state == CacheItem.CacheState.QUEUED)
                {
                  // Do not cache live streams
                  if (item.isDownloadable() && !item.type.isLive())
                  {
                    this.activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!sameList || !found))
                {
                  // An entry still marked playing or streaming that is not the service's current
                  // track on this list is set to STOPPED.
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  hasChanged = true;
                }
              }

              // Update the status of the currently playing item
              if (sameList && found)
              {
                // The current track's entry mirrors the service: STREAMING or PLAYING while
                // playing, PAUSED when paused. A stopped service leaves it unchanged.
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    hasChanged = true;
                  }
                  else
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    hasChanged = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  hasChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the completion check runs.
          int size = this.activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); ++index)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (null != item)
            {
              String url = item.uri;
              if (this.activity.audioCacheService.hasItem(url)
                  && this.activity.audioCacheService.getItem(url).complete
                  && !(deleteCachedFlag && this.activity.isCachedFileAvailable(url)))
              {
                this.activity.audioCacheService.setComplete(url, false);
                hasChanged = true;
              }
            }
          }
        }
      }

      // Return the value
      return new Boolean(hasChanged);
    }

    @Override
    protected final void onCancelled()
    {
      // Do nothing for cancelled executions
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // A cancelled task never redraws.
      if (!isCancelled())
      {
        // See if an item has changed
        boolean hasChanged = ((Boolean)result).booleanValue();
        if (hasChanged)
        {
          // Tell the list to redraw itself
          if (this.activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Nothing to do
      }
      else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action))
      {
        // Nothing to do
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles playlist loaded, expanded, saved, and error broadcasts from the
     * playlist manager.
     * @param context Context in which to run.
     * @param intent Passed in by Android.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED and EXPANDED are handled alike, except that LOADED also saves the list back and
      // resets the seek bar, and EXPANDED stops the refresh animation.
      if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Note whether the service has no playlist or is using this activity's playlist
        boolean sameList = Audio217122.this.audioService != null &&
          (Audio217122.this.audioService.getPlaylist() == null ||
            Audio217122.this.audioService.getPlaylist().isSameAs(Audio217122.this.playlist));

        // Get the repeat and shuffle modes
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        // sameList was computed above against the playlist that is about to be replaced. It must
        // stay before the assignment below, or it would compare the service's list with the new
        // one.
        Playlist newPlaylist = Audio217122_PlaylistManager.getPlaylist();
        if (null != newPlaylist)
        {
          Audio217122.this.playlist = newPlaylist;
          // The saved repeat and shuffle preferences overwrite whatever modes came with the loaded
          // list, so the user's last choice survives a reload.
          Audio217122.this.playlist.repeatMode = repeat;
          Audio217122.this.playlist.shuffleMode = shuffle;
          // this.playlist was set to newPlaylist two lines up, so the isEqualTo test inside
          // syncServicePlaylist compares the service's list with the new list, not with the one it
          // replaced.
          Audio217122.this.syncServicePlaylist(Audio217122.this.playlist);

          // Refresh the list (set the list adapter if it's not set)
          Audio217122.this.refreshList();

          // Tell the action views to update their state
          updateShuffleIndicator(Audio217122.this.loadShuffleMode());
          updateRepeatIndicator(Audio217122.this.loadRepeatMode());

          // Save the playlist
          Audio217122.this.savePlaylistState();

          // The service gets the new list again only if it had none or was on this list before the
          // load.
          if (sameList)
          {
            Audio217122.this.audioService.setPlaylist(Audio217122.this.playlist);
            Audio217122.this.audioService.startPosition = 0;
          }

          // Reset the seek bar and controls
          Audio217122.this.updateSeekBar();
          // Blink the time if the service is paused on this list, as onServiceConnected does.
          if (Audio217122.this.audioService != null && Audio217122.this.isPlayingCurrent() &&
              Audio217122.this.audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (null != Audio217122.this.blinkTimer)
              Audio217122.this.blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The saved playlist could not be loaded, so expand it again
        Audio217122.this.expandPlaylist();
      }
      else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Note whether the service has no playlist or is using this activity's playlist
        boolean sameList = Audio217122.this.audioService != null &&
            (Audio217122.this.audioService.getPlaylist() == null ||
                Audio217122.this.audioService.getPlaylist().isSameAs(Audio217122.this.playlist));

        // Get the repeat and shuffle modes
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        Playlist newPlaylist = Audio217122_PlaylistManager.getPlaylist();
        if (null != newPlaylist)
        {
          Audio217122.this.playlist = newPlaylist;
          Audio217122.this.playlist.repeatMode = repeat;
          Audio217122.this.playlist.shuffleMode = shuffle;
          Audio217122.this.syncServicePlaylist(Audio217122.this.playlist);

          // Refresh the list (set the list adapter if it's not set)
          Audio217122.this.refreshList();

          // Tell the action views to update their state
          updateShuffleIndicator(Audio217122.this.loadShuffleMode());
          updateRepeatIndicator(Audio217122.this.loadRepeatMode());

          // Update service parameters
          if (sameList)
          {
            Audio217122.this.audioService.setPlaylist(Audio217122.this.playlist);
            Audio217122.this.audioService.startPosition = 0;
          }
        }
        // The animation stops even when the manager returned no playlist.
        Audio217122.this.stopRefresh();
      }
      else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do
      }
      else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Stop the refresh animation if expanding failed
        String value = intent.getStringExtra(
          "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
        if (null != value)
        {
          // Enum.valueOf throws if the status string names no PlaylistStatus constant. Only
          // ERROR_EXPANDING stops the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status)
          {
            case ERROR_EXPANDING:
              Audio217122.this.stopRefresh();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Handles state, position, now playing text, and error broadcasts from the
     * audio service.
     * @param context Context in which to run.
     * @param intent Passed in by Android.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every service broadcast is ignored unless the service is on this list, so another list's
      // progress never moves this seek bar.
      String action = intent.getAction();

      // Only react if the service is playing this activity's playlist
      if (Audio217122.this.isPlayingCurrent())
      {
        if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action))
        {
          String value = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
          intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws NullPointerException if the STATE extra is absent and
          // IllegalArgumentException for an unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
          switch (state)
          {
            case Stopped:
              if (null == Audio217122.this.seekBar)
                Audio217122.this.seekBar = (SeekBar) Audio217122.this.findViewById(R.id.seekbar);
              if (null != Audio217122.this.seekBar)
                Audio217122.this.seekBar.setProgress(0);
              Audio217122.this.setCurrentTime("0:00");

              // Make the Play button visible and the pause button invisible
              Audio217122.this.updateControls(false);

              // Stop blinking the current time
              if (null != Audio217122.this.blinkTimer)
              {
                if (null != Audio217122.this.currentTimeView)
                {
                  Audio217122.this.blinkTimer.stop();
                  Audio217122.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // On stop the title is blanked unless it already shows the no_track text.
              if (null != Audio217122.this.statusText && !Audio217122.this.statusText.equals(Audio217122.this.getString(R.string.no_track)))
              Audio217122.this.setTrackTitle("");
              break;

            case Preparing:
              // Show the title of the track being prepared
              if (null != Audio217122.this.audioService)
                Audio217122.this.setTrackTitle(Audio217122.this.audioService.getNowPlayingText());

              Audio217122.this.updateControls(true);

              // Stop blinking the current time
              if (null != Audio217122.this.blinkTimer)
              {
                if (null != Audio217122.this.currentTimeView)
                {
                  Audio217122.this.blinkTimer.stop();
                  Audio217122.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (null != Audio217122.this.seekBar)
                Audio217122.this.seekBar.setProgress(0);
              Audio217122.this.setCurrentTime("0:00");
              break;

            case Playing:
              // Refresh the seek bar if needed
              Audio217122.this.updateSeekBar();

              // Make the Pause button visible and the play button invisible
              Audio217122.this.updateControls(true);

              // Stop blinking the current time
              if (null != Audio217122.this.blinkTimer)
              {
                if (null != Audio217122.this.currentTimeView)
                {
                  Audio217122.this.blinkTimer.stop();
                  Audio217122.this.currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;

            case Paused:
              // Make the Play button visible and the pause button invisible
              Audio217122.this.updateControls(false);

              // Blink the current time
              if (null != Audio217122.this.blinkTimer)
              {
                Audio217122.this.blinkTimer.start();
              }
              break;

            default:
              break;
          }
          // Every state change, including the default case, redraws the list.
          RecyclerView.Adapter adapter = Audio217122.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();

        }
        else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action))
        {
          // Update the SeekBar and current time
          if (null != Audio217122.this.seekBar)
          {
            // A missing extra counts as position 0.
            int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
            Audio217122.this.seekBar.setProgress(position);
            Audio217122.this.setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String value = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
          // An empty or missing text shows no_track. A real text is blanked while the service is
          // stopped, unless no_track is already shown.
          if (null == value || value.length() == 0)
          {
            value = Audio217122.this.getString(R.string.no_track);
          }
          else if (Audio217122.this.audioService != null)
          {
            // Don't show the track name if stopped
            if (Audio217122.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
              null != Audio217122.this.statusText &&
                !Audio217122.this.statusText.equals(Audio217122.this.getString(R.string.no_track)))
              value = "";
          }
          Audio217122.this.setTrackTitle(value);
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action))
        {
          // Show the error message as the status
          String value = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
          if (null != value)
          {
            Audio217122.this.setTrackTitle(value);
          }
        }
      }
    }
  }

  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

  private String statusText;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Set when the refresh animation should start once the refresh action exists.
   */
  private boolean startProgressPending;

  /**
   * Whether the options menu should contain the 'Refresh' action.
   */
  private boolean needRefreshAction;

  // Track info dialog state
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Inflated in onCreateDialog; null until the track info dialog is first created.
   */
  private View trackInfoView;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheLoader cacheLoader;
  private CacheUpdateTask cacheUpdateTask;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder serviceBinder)
    {
      // Get the service instance and set a reference to the cache service
      ServiceBinder localBinder = (ServiceBinder)serviceBinder;
      // The cache state is restored from "Audio217122_cache.dat" as soon as the connection is
      // made.
      Audio217122.this.audioCacheService = (AudioCacheService)localBinder.service.get();
      Audio217122.this.cacheServiceBound = true;

      // Restore the cache state
      Audio217122.this.audioCacheService.requestLoad("Audio217122_cache.dat");
      Audio217122.this.cacheUpdateTask = new CacheUpdateTask();
      Audio217122.this.cacheUpdateTask.activity = Audio217122.this;
      Audio217122.this.cacheUpdateTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      Audio217122.this.cacheServiceBound = false;
      Audio217122.this.cacheLoader = null;
    }
  };

  /**
   * Last URL whose stream metadata could not be read.  Used to avoid repeating
   * the same failed request.
   */
  volatile String lastBadHtml;

  /**
   * Whether the playlist is expanded by the playlist manager instead of being static.
   */
  private boolean playlistExpandable;

  /**
   * Flag for whether or not the track should start after the list is loaded.
   */
  private boolean pendingTrackStart;

  /**
   * Flag indicating that the activity is being recreated for a configuration change.
   */
  private boolean retainingInstance;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the list is not
   * expandable.
   */
  private MenuItem refreshItem;

  int nowPlayingId = -1;

  /**
   * Permission request code and playlist index of the item to set as a ringtone,
   * notification sound, or alarm.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  private Playlist playlist;
  private int toolbarColor;

  /**
   * Handle to the seek bar, which should usually be visible.
   */
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;

  /**
   * The player type to use.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  private boolean serviceBound = false;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only when both are false.
   */
  private boolean serviceBinding = false;

  /**
   * Whether the current time is shown on the next blink.
   */
  private boolean blinkVisible = false;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Handler for runnable posts.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation from onCreate().
   */
  private int rotation = -1;

  /**
   * Interface to the service that we are using to play the audio stream.
   */
  private AudioService audioService;

  /**
   * Connection to the audio service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder serviceBinder)
    {
      // Get the service instance and set a reference to the audio service
      ServiceBinder localBinder = (ServiceBinder)serviceBinder;
      // serviceBound is set here. serviceBinding stays set until onStop clears both.
      Audio217122.this.audioService = (AudioService)localBinder.service.get();
      Audio217122.this.serviceBound = true;

      // Make sure the seek bar is set properly
      Audio217122.this.updateSeekBar();

      // Blink the current time if paused
      if (Audio217122.this.audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (null != Audio217122.this.blinkTimer)
          Audio217122.this.blinkTimer.start();
      }

      // Set up the list.
      if (null != Audio217122.this.playlist && null != Audio217122.this.audioService)
      {
        Playlist servicePlaylist = Audio217122.this.audioService.getPlaylist();

        // Give the service this activity's playlist if it has none, or take the service's
        // playlist if it is the same list.
        if (null != servicePlaylist && servicePlaylist.size() != 0)
        {
          // A non-empty service list that isSameAs this one replaces the activity's list, so both
          // refer to the service's instance and its current index. A different non-empty list is
          // left untouched.
          if (Audio217122.this.playlist.isSameAs(servicePlaylist))
          {
            Audio217122.this.playlist = servicePlaylist;
            Audio217122.this.audioService.startPosition = 0;
            Audio217122.this.audioService.setAutoStart(false);

            // Tell the adapter to update the playlist
            PlaylistAdapter adapter = (PlaylistAdapter)Audio217122.this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A null or empty service list receives this activity's playlist.
          Audio217122.this.audioService.setPlaylist(Audio217122.this.playlist);
          Audio217122.this.audioService.startPosition = 0;
          Audio217122.this.audioService.setAutoStart(false);
        }

        // See if a track is pending
        if (Audio217122.this.pendingTrackStart)
        {
          // Play the track now
          Audio217122.this.playTrack(0);
          Audio217122.this.pendingTrackStart = false;
        }
      }

      // Update the shuffle indicator
      updateShuffleIndicator(Audio217122.this.loadShuffleMode());

      // Update the repeat indicator
      updateRepeatIndicator(Audio217122.this.loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; the service reference is kept until onDestroy.
      Audio217122.this.serviceBound = false;
    }
  };

  /**
   * Timer that blinks the current time while the player is paused.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      // Do the blinking
      if (Audio217122.this.currentTimeView != null)
      {
        // INVISIBLE keeps the view's space in the layout, so blinking the time does not shift
        // neighbouring views the way GONE would.
        if (Audio217122.this.blinkVisible)
          Audio217122.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio217122.this.currentTimeView.setVisibility(View.INVISIBLE);
        // Each tick flips the flag, so the label alternates between visible and invisible.
        Audio217122.this.blinkVisible = !Audio217122.this.blinkVisible;
      }
    }
  });

  /**
   * Runnable that updates the progress and posts itself again while the track is playing.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio217122.this.audioService != null)
      {
        if (null != Audio217122.this.seekBar)
        {
          // Read the playback position and update the text box
          int pos = Audio217122.this.audioService.getPosition();
          if (pos != -1)
          {
            Audio217122.this.seekBar.setProgress(pos);
            Audio217122.this.setCurrentTime(TimeFormatter.format(pos));
          }
          else
          {
            Audio217122.this.seekBar.setProgress(pos);
            Audio217122.this.setCurrentTime("0:00");
          }

          // If the track is playing, post the runnable again 1000 ms from now
          if (Audio217122.this.audioService.isPlaying())
          {
            // The runnable reposts itself every 1000 ms only while the service reports playing, so
            // pausing ends the loop after one more tick.
            Audio217122.this.seekBar.postDelayed(Audio217122.this.progressRunnable, 1000);
          }
        }
      }
    }
  };
}
