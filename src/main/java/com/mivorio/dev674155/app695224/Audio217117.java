/*
 * Shows one fixed list of audio tracks with a play, pause, seek, previous, next, shuffle and
 * repeat control bar, and a long-press menu for each track. The list is built straight from
 * resource arrays, or, when those arrays need expanding, it is loaded or expanded by
 * Audio217117_PlaylistManager and arrives through PlaylistManagerReceiver, which hands it to the
 * player service with applyPlaylistToService and binds it to the RecyclerView. Playback state
 * flows back as broadcasts to AudioServiceReceiver, and progressUpdater polls the position once a
 * second while the service plays. Setting a sound needs two permission steps, write-settings then
 * storage, carried across callbacks in requestCode and itemIndex, and track info goes through
 * progress dialog 3 before info dialog 2. onStart binds both services and registers the receivers,
 * and onStop undoes all of it, so broadcasts are only handled between those two calls.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own button listener and its own adapter click and context-menu listener,
 * which is why bindPlaylistList passes this three times to PlaylistAdapter; list taps, long
 * presses and control buttons all end in the methods below.
 */
public class Audio217117
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Background color of the player controls, taken from the toolbar swatch
    private int toolbarColor;

    // The text last shown as the track title
    private String statusText;

    // Receives messages from the player service, the ringtone service and the playlist manager
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means the receiver is
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels this task with interruption and drops it, so a sync running when the screen
     * leaves view ends early and its onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when managed dialog 2 is first created; onPrepareDialog fills its child views and
     * onSaveInstanceState reads the scroll offset from it, so it stays null until the info dialog
     * has been shown once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. showTrackInfo resets it to 0 for a new track,
     * onSaveInstanceState stores it across recreation, and onPrepareDialog reapplies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Sections of the info dialog; onPrepareDialog hides the heading, rule and text of any section
     * whose string is null or empty, and onSaveInstanceState keeps all of them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to look up, it is saved as a parcelable so a recreated activity knows a lookup
     * was under way, and it is cleared when the result is shown or the lookup is cancelled.
     */
    AudioItem      pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask  infoTask;
    /**
     * Compared in isUnseenBadHtml to decide whether a live stream gets a metadata lookup;
     * volatile, so a write from a background thread is visible to the main thread. It is carried
     * across recreation under the "LastBad7Html" key.
     */
    volatile String      lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * At onCreate it also drops the maximum age of the saved playlist file to zero.
     */
    boolean        showingTrackInfo;

    /**
     * True when the track resource arrays need expanding by the playlist manager. It is restored
     * from the saved state, and onStop saves the list and onRestart reloads or re-expands it only
     * when this is true.
     */
    private boolean playlistExpandable;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays startRefreshProgress when it is set, and it is saved across
     * recreation.
     */
    private boolean progressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean needRefresh;
    /**
     * The refresh item of the options menu, or null when the menu is not created yet or the item
     * was removed; startRefreshProgress and stopRefreshProgress do nothing visible while it is
     * null.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true, the next successful bind of the list in bindPlaylistList or a service connection
     * starts track 0 and clears the flag; onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * The list on screen. It is replaced by the manager's list after a load or an expansion, and
     * by the service's own instance when the service already plays the same list, so both sides
     * then share one current index and order.
     */
    private Playlist playlist;

    /**
     * Found in onCreate; playTrack, AudioServiceReceiver and onClick call getAdapter on it without
     * a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The control views are found lazily by the setters below. onStop nulls titleView and seekBar,
     * and playTrack nulls titleView so that the next refreshPlaybackUi re-reads the now playing
     * text.
     */
    private TextView  titleView;
    private SeekBar   seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView  currentTimeView;
    private TextView  totalTimeView;

    /**
     * Passed to NowPlayingText.getText when a share message would otherwise be empty.
     */
    int fallbackIconRes = -1;

    // The pending permission request and the list item it is for
    private int requestCode = -1;
    /**
     * Both stay -1 while no sound-setting request is pending; every path that finishes or declines
     * a request sets both back to -1.
     */
    private int itemIndex = -1;

    // The type of player to use
    private PlayerType playerType = PlayerType.STREAM;

    // For showing messages on the user's screen
    private Toast toast = null;

    // The color of the player controls and of active shuffle/repeat indicators
    private int accentColor = 0xdfffffff;

    // The color of inactive shuffle/repeat indicators
    private int defaultColor = 0xdfffffff;

    // Is the service bound to this activity?
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while a connection is still
     * outstanding; onStop clears it only together with serviceBound.
     */
    private boolean serviceBindPending = false;

    /**
     * Taken from the binder when the service connects. onServiceDisconnected only clears
     * serviceBound and leaves this reference in place, while onDestroy sets it to null.
     */
    private AudioService audioService;

    // Cache service
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * onStart stores the result of bindService here, so a bind that fails leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheBound;

    /**
     * Context-menu switches: the ringtone, notification and alarm entries are only added and
     * handled when their flags are true, and the share entry is added while shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Used to blink the current time indicator when paused
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the ones
     * from showTrackInfo, touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service; it brings the controls, the shared playlist and the mode
     * icons up to date once the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its service field; the cast holds only for
            // the service bound by this connection.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();
            isDebugLogging();

            // The connection can arrive after the service has already paused, so the blinking time
            // label is started here as well as in the Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: a service with no list or an empty list takes this one from its start;
            // a service playing the same list has its instance adopted here so index and order
            // stay shared; a service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        // The adapter still holds the old instance, so it is handed the adopted
                        // one.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheSyncEnabled();
                // A refresh that was waiting for the service starts track 0 now that the service
                // exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are drawn from the saved settings, which loadShuffleMode and
            // loadRepeatMode read first.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it asks the service to load the cache file named
     * below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio217117_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader along with the bound flag.
            cacheLoader = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. blinkOn starts false,
     * so the first tick hides the label and the second shows it; the Preparing, Playing and
     * Stopped cases stop the timer and force the label visible so it cannot stay hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and re-posts itself on the seek bar every 1000 ms, but only while
     * the service is playing, so the polling ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isDebugLogging();
                }
            }
        }
    };

    /**
     * Maps a sound type to its label: 1 is the ringtone, 2 the notification sound and 4 the alarm
     * sound. Any other value throws IllegalArgumentException, which is why request code 3 becomes
     * type 4 before setAsSound and its messages are reached.
     */
    private String getTypeLabel(int type) {
        String typeName = "";
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Builds the share text for one item inside the listening_to format. With a title, the present
     * parts among artist, album and year follow in parentheses: title "Song", artist "A" and year
     * "2001" give "Song (A, 2001)", and album "B" with year "2001" gives "Song (B, 2001)". Without
     * a title the URI alone is used, and a null item leaves the inner text empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {

            // Use the title with artist, album and year, or the URI if there is no title
            String title  = item.title;
            if (title != null && title.length() > 0) {
                String artist  = item.artist;
                String album   = item.album;
                String year    = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album != null && album.length() > 0);
                boolean hasYear   = (year != null && year.length() > 0);
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // Remote items get their URI appended, too
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
                else {
                    description = "";
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Lowercases the literal, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Fixed switches that are checked at a few points; they do nothing else
    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones, that the device
     * has a phone radio. Only then does it hand the item, the playlist folder and the type to
     * SetRingtoneService; the result comes back as the broadcasts handled by SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Determine which item was selected
            Playlist playlist = this.playlist;
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                // Start the intent for setting the ringtone in the background
                if (selectedItem != null) {

                    // Live streams can't be set
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    // Ringtones can't be set on devices without a phone radio
                    else if (!hasCellularRadio() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    // Set the ringtone in the background
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only while the service is known, a playlist is loaded and the service plays the same
     * list; AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission and map to sound types 1, 2 and 4, so
     * code 3 sets the alarm sound. An empty result array, as when the request is interrupted, sets
     * nothing. Both pending fields are reset in every case, including codes handled by the parent
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            // Requested permission to set the ringtone
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemIndex, 1);
                }
                break;
            }

            // Requested permission to set the notification sound
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemIndex, 2);
                }
                break;
            }

            // Requested permission to set the alarm sound
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.requestCode = -1;
        this.itemIndex = -1;
    }

    /**
     * Both buttons share the positiveClicked listener, so that listener tells them apart by its
     * which argument; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveClicked,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClicked)
                .setNegativeButton(android.R.string.cancel, positiveClicked)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Settings.System.canWrite only exists from API 23 on; on older releases the permission is
     * granted at install time, so the method answers true there.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the sound type as the pending request so that onActivityResult can continue with
     * handleStoragePermission when the user returns from the settings screen opened with code 50.
     * Cancel, the negative button and back all clear the pending fields.
     */
    private void requestSettingsPermission(int type, int itemIndex) {
        requestCode = type;
        this.itemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        requestCode = -1;
                        Audio217117.this.itemIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                Audio217117.this.itemIndex = -1;
            }
        });
    }

    /**
     * A phone type of 0, the platform's PHONE_TYPE_NONE, means there is no phone radio; when no
     * telephony manager is available the device is taken to have one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != 0;
        }
        else {
            return true;
        }
    }

    /**
     * The pause button shows only when the caller passes true and the service plays this list;
     * passing false always shows the play button and hides pause.
     */
    private void updateControlsVisibility(boolean isInitializing) {
        boolean isPlaying = isInitializing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity explicitly, so CacheSyncTask can call it from its background
     * thread. A null or empty URI or a missing cache service counts as not cached; otherwise the
     * file at the service's path for the URI must exist.
     */
    private static boolean isCachedFile(Audio217117 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null text that differs from lastBadHtml; null gives false.
     */
    private boolean isUnseenBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * May be called from a lookup callback, so the view work is posted to the main-thread handler.
     * The pending fields are cleared at once, before the posted work runs.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

        // Reset pending task information
        infoTask = null;
        pendingItem = null;

        // Display the track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removes the progress dialog first, so the next lookup creates it fresh and
                    // its preparation starts a new task.
                    removeDialog(3);

                    // Generate the text to display
                    String br = System.getProperty("line.separator");
                    // Identity comparison, so only null or the very instance returned by
                    // ShoutcastInfo.empty() counts as no metadata. With a song title, the dialog
                    // title becomes the item title, two line breaks and the song title.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate. A non-zero online value picks the online text.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                br +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                br +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                br +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                br +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // The artist, album and year sections are emptied so onPrepareDialog hides
                    // them, and the scroll offset is reset so the dialog opens at its top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUnseenBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is reused through setText, so a quick
     * run of mode changes shows the latest text in one toast instead of a queue of them.
     */
    private void showBriefToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up only while the field is null, so after onStop clears the fields the
     * next call finds the view again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The adapter is created only once, later calls just swap its playlist. The list scroll is
     * then restored from the index saved by saveListPosition, defaulting to 0.
     */
    private void bindPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217117);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list; a service paused on this list keeps its place. The flag stays set
            // while the playlist or the service is missing, so a later call can still act on it.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isSameList) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Marks the track current in the list, then hands the list and the index to the service
     * through a play intent. Nothing plays while the adapter has no item at that index or the
     * service is not known yet. titleView is cleared so that refreshPlaybackUi, which only sets
     * the title while titleView is null, shows the new now playing text.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playback in the background
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;

                // Bind to the service if it's not already bound
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A color of -1 takes the accent from the text color of the toolbar theme; any other value is
     * used as it is. If there is no toolbar theme, -1 leaves the accent at its earlier value,
     * which starts as the field default.
     */
    private void applyThemeColors(int color) {

        // -1 means the color is taken from the toolbar theme
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }

        // The default color starts as the accent color and is toned by the toolbar theme if there is one
        defaultColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            defaultColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, toolbarThemeId), accentColor);
        }

        // Color the play and pause buttons
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the track title
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // Color the current time
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        // Color the prev/next buttons
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat indicators
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the total time
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file; a file older than maxAgeMs is not
     * accepted. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * one leads PlaylistManagerReceiver into expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.action.LOAD",
                null,
                this,
                Audio217117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217117_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Stores an empty builder-made list with the path and saved modes as the manager's current
     * playlist, then passes the resource array ids so the manager fills that list in the
     * background and saves it afterwards. The refresh animation started here is stopped by
     * PLAYLIST_EXPANDED or by an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio217117_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio217117/playlist_695224_674155_217117";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio217117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217117_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217117_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217117_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217117_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217117_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so bindPlaylistList
     * can scroll back to it. The player state and current track are stored with it, and commit
     * writes synchronously because this runs from onPause.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            // Write the index to shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Loads the shuffle mode from the user settings.
     *
     * @return the shuffle mode for this list
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // The mode is stored by its enum name under PLAYLIST_MODE, defaulting to SEQUENTIAL; an
        // unknown stored name makes valueOf throw. The fallbacks to the playlist, the service and
        // SEQUENTIAL are only reached when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (settings != null) {
            String playlistModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then to the icon and
     * the stored setting, and last shows the toast. The service's list is reshuffled only when
     * hasSameOrder says its order differs from the activity's list, so a list the two share is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Set the shuffle mode in the loaded playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode in the currently playing playlist (if there is one)
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Visually indicate that the shuffle mode is changing
        updateShuffleIcon(shuffleMode);

        // Store the value in the settings
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast indicating what the shuffle mode is
        if (toastMessage != null && toastMessage.length() > 0) {
            showBriefToast(toastMessage);
        }
    }

    /**
     * Only SEQUENTIAL resets the drawable; SHUFFLE keeps the current drawable and changes its tint
     * to the accent. Unknown values fall into the SEQUENTIAL case through the default label.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        @SuppressWarnings("deprecation") ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch(shuffleMode) {

                // Shuffle is off
                default:
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Shuffle is on
                case SHUFFLE: {
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Loads the repeat mode from the user settings.
     *
     * @return the repeat mode for this list
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Stored by enum name under REPEAT_MODE with OFF as the default; an unknown name makes
        // valueOf throw, and the fallbacks are only reached without a preferences object.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Both the service and the activity's list take the mode, and the setting is stored, so the
     * next loadRepeatMode returns the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Store the value in the settings
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast indicating what the repeat mode is
        if (toastMessage != null && toastMessage.length() > 0) {
            showBriefToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values use the plain repeat drawable in the inactive color, ONE_TRACK the
     * repeat-one drawable in the accent, and ALL_TRACKS the plain drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        @SuppressWarnings("deprecation") ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch(repeatMode) {

                // Repeat is off
                default:
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Repeating one track
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Repeat is on for the whole playlist
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Turns service broadcasts into control updates; every action is ignored unless the service
     * plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name; a missing or unknown name makes valueOf
                    // throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // A new track is loading: the title takes the service's now playing text,
                        // pause is shown, and the position goes back to 0 with a steady label.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        // Starting a new track, either from pressing play or auto-advancing
                        case Playing: {
                            shouldRefreshSeekBar();
                            refreshPlaybackUi();
                            updateControlsVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Reset the UI to a blank state
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlsVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // The play button comes back and the time label starts blinking until the
                        // next Preparing, Playing or Stopped state.
                        case Paused: {
                            updateControlsVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }
                    // Any state change rebinds every row so the list reflects the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when it is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        isDebugLogging();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldUpdateNowPlaying();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track text. A non-empty text while the service
                    // is stopped becomes blank when the title shows something other than no_track;
                    // for example "Song" arriving after a stop, with "Song" on screen, blanks the
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for a track change
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered for the two results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Neither result is shown to the user
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results; loaded and expanded lists replace the activity's
     * list, a list that is not loaded triggers an expansion, and an expansion error ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle playlist message
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the service is playing the current list
                boolean isPlaying = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist thePlaylist = Audio217117_PlaylistManager.getCurrentPlaylist();

                // Load the new playlist
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // Display the new playlist in the recycler view
                    bindPlaylistList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If the user was already playing tracks, then reset the track list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI
                    shouldRefreshSeekBar();
                    refreshPlaybackUi();
                    isDebugLogging();

                    // Restart the blinking time text if we're paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine whether the current track list is still playing
                boolean isPlaying = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist thePlaylist = Audio217117_PlaylistManager.getCurrentPlaylist();

                // Load the new playlist
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // Update the list view and the mode icons
                    bindPlaylistList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If the user was already playing tracks, then reset the track list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }

                // Stop the refresh animation
                stopRefreshProgress();
            } else if ("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status arrives as an enum name; an unknown name makes valueOf throw.
                    // Only an expansion error stops the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /*
     * Synchronizes the cache entries with the items of the playlist in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before the task is executed, because doInBackground reads the playlist and
         * both services through it.
         */
        Audio217117 activity;

        /**
         * Walks the activity's playlist on a background thread and returns true when any cache
         * entry was changed. isCancelled is checked before each item, so cancelling from onStop
         * ends the walk early.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownload();

                // Get the currently playing item
                if (activity.audioService != null) {
                    // When the service plays another list the empty item is used, so no entry of
                    // this list counts as the player's item.
                    boolean isFolderPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = (isFolderPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isUsingPlayer = item.isSameAs(playerItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Update the complete status
                                if (cacheItem.complete) {
                                    boolean isFilePresent = storageAvailable && isCachedFile(activity, uri);
                                    if (!isFilePresent) {
                                        activity.cacheService.setComplete(uri, false);
                                        cacheUpdated = true;
                                    }
                                }

                                // Start downloading queued items in the background
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, a queued entry is downloaded when
                                // the item allows downloads and is not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Mark playing items that aren't the player's current item as stopped
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isFolderPlaying || !isUsingPlayer) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // Update the status of whatever is playing
                            if (isFolderPlaying && isUsingPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player service, only the complete status is updated
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean isFilePresent = storageAvailable && isCachedFile(activity, uri);
                                    if (!isFilePresent) {
                                        activity.cacheService.setComplete(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                cacheUpdated = false;
            }
            // Boxed, because the raw AsyncTask passes its result as an Object.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are rebound only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean refreshList = (!isCancelled() && ((Boolean)result).booleanValue());
            if (refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Hands the given playlist to the player service, keeping the service's current track
     * when it plays the same list.
     */
    private void applyPlaylistToService(Playlist newSettings) {
        // Nothing happens without a service or a list. Compares with the activity's playlist
        // field, which both callers set to newSettings just before calling; when the service's
        // list equals it, only the player state is copied over.
        if (audioService != null && newSettings != null) {

            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {

                Playlist.sync();
                if (!serviceList.isEqualTo(playlist)) {

                    // Ignore if the service plays a different list
                    if (!serviceList.isSameAs(newSettings)) {
                        return;
                    }

                    // Find the track the service is on in the new list
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newSettings.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newSettings.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newSettings.isValidIndex(currentIndex)) {
                        newSettings.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so saveListPosition stores the
                // state the service really has.
                newSettings.playerState = audioService.getState();
            }

            // Set the new playlist on the service
            audioService.setPlaylist(newSettings);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item's action view as the running animation; without a menu yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        }
        else {
            progressOnReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu created later does not start the animation.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, then either
     * builds the list directly or asks the playlist manager for it, and last applies the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize the activity
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217117_activity_title);

        // Inflate the player controls view stub
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(ViewStub.NO_ID);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Set the click actions of the player buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so RecyclerView can skip re-measuring itself on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state if restoring from a saved state
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup counts as pending when an item was being fetched or the info dialog was
            // open.
            trackInfoPending = (pendingItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;

        // If there is no current playlist loading or expanding, then load the track list now
        if (!Audio217117_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine if we should expand the contents of this activity
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio217117_track_types,
                                            R.array.Audio217117_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Accept a saved playlist file up to a day old, unless track info is being shown
                long maxFileAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                loadPlaylistFile(maxFileAge);
            }

            // Just store the static playlist in the activity if there's nothing more to do
            else {
                // Arrays that need no expansion are built into the list right away, with the saved
                // shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio217117/playlist_695224_674155_217117";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio217117_track_files,
                        R.array.Audio217117_track_titles,
                        R.array.Audio217117_track_descriptions,
                        R.array.Audio217117_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Bind the playlist to the list
                bindPlaylistList();
            }
        }

        // The playlist manager is already busy with the list
        else {
            // Only a fresh start works out whether the list is expandable; after recreation the
            // value restored from the saved state is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio217117_track_types,
                                                R.array.Audio217117_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, or leaves it remembered
            // until the menu exists.
            if (Audio217117_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fill the content ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // Record the screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply colors to the fixed UI elements
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217117_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the playlist in the background.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.action.SAVE",
                null,
                this,
                Audio217117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217117_playlist.json");
        Audio217117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Handle tracks from the playlist being clicked.
     *
     * @param position                      item's position in the list
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. The track info entry is added only for a non-null item,
     * and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                // Display the title if available
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes straight to the parent class. Groups 1 to 3 set
     * sounds: with write-settings access they go on to the storage check, otherwise the settings
     * screen is requested first. Group ids without a case here also fall through to the parent
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemSelected = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();

            // Setting a sound needs the write-settings permission first
            switch (groupId) {

                // Set the track as the ringtone for this device
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemIndex);
                        } else {
                            requestSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }

                // Set the track as the notification sound for this device
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemIndex);
                        } else {
                            requestSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }

                // Set the track as the alarm sound for this device
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemIndex);
                        } else {
                            requestSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }

                // Share the track with someone else
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // An empty description falls back to the now playing text from
                                // NowPlayingText, wrapped in the same listening_to format.
                                String message = (description.length() == 0
                                        ? getString(R.string.listening_to,
                                                NowPlayingText.getText(this, fallbackIconRes))
                                        : description);
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Display track information
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            item1.type.isLive();
                            // Set before showDialog(3), because the progress dialog's preparation
                            // reads pendingItem to choose and start the lookup.
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download the item into the cache and play it
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download the item into the cache
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel the item's download
                case 13: {
                    // Needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }

                // Start playing the selected track
                case 14:
                // Both groups play the chosen row the same way as a tap on it.
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause the selected track if it is the current one
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isFolderPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean handled = (isFolderPlaying && playlist.isCurrentIndex(itemIndex));
                        if (handled) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Stop the selected track if it is the current one
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isFolderPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean handled = (isFolderPlaying && playlist.isCurrentIndex(itemIndex));
                        if (handled) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Reset the selected track position to the beginning
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isFolderPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean refreshList = false;
                        boolean handled = (isFolderPlaying && playlist.isCurrentIndex(itemIndex));
                        if (handled) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Reset the position in the player service
                            audioService.seekTo(0);

                            // Reset the position stored in the cache, too
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.setProgress(uri, 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.setProgress(uri, 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Remove the item from the cache
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    itemSelected = super.onContextItemSelected(item);
                }
            }
        } else {
            itemSelected = super.onContextItemSelected(item);
        }
        return itemSelected;
    }

    /**
     * Records the request so that the permission result or the dialog can finish it. Three paths:
     * a rationale dialog before asking, a direct request, or, with the permission already granted,
     * setting the sound at once. Request code 3 maps to sound type 4.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        this.requestCode = requestCode;
        this.itemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request first, then ask for the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code is reused as the permission request
                                // code, so onRequestPermissionsResult maps it back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio217117.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio217117.this.requestCode);
                                break;
                            }
                            default: {
                                Audio217117.this.requestCode = -1;
                                Audio217117.this.itemIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio217117.this.requestCode = -1;
                        Audio217117.this.itemIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {

                // Set the item as the ringtone
                case 1: {
                    setAsSound(itemIndex, 1);
                    break;
                }

                // Set the item as the notification sound
                case 2: {
                    setAsSound(itemIndex, 2);
                    break;
                }

                // Set the item as the alarm sound
                case 3: {
                    setAsSound(itemIndex, 4);
                    break;
                }

                default: {
                    break;
                }
            }
            this.requestCode = -1;
            this.itemIndex = -1;
        }
    }

    /*
     * Handles the player control buttons.
     *
     * @param v                             button being pressed
     */
    @Override
    public void onClick(View v) {
        // Without a bound service play, pause and stop do nothing. Previous and next go to the
        // service only while it plays this list; otherwise they just move the list's current track
        // and redraw the rows.
        if (v != null) {
            int viewId = v.getId();

            // Start playing the current track of the list
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is always handed this list, and the list's current index, or 0
                    // without a list, selects the track to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Handle pause click events if there is a service connection
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            // Handle stop click events if there is a service connection
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            // Send prev/next to the service while it plays this list; otherwise
            // just move the current track of the list.
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            // Toggle shuffle mode
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Cycle through the repeat modes
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && itemIndex != -1) {
                    handleStoragePermission(this.requestCode, itemIndex);
                }
            } else {
                this.requestCode = -1;
                itemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on every pause, including rotation, so the list position and player state in the
     * preferences stay current.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Save the playlist position and list index for later
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The share item becomes an always-shown action with its icon, or is removed; the refresh item
     * stays only for expandable lists, and a remembered animation request starts once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Create the menu using the option group
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share icon as an action
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Display the refresh action
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode in the shuffle submenu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                MenuItem selectItem;
                selectItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode in the repeat submenu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                MenuItem selectItem;
                int selectId = -1;
                switch (repeatMode) {
                    case OFF: {
                        selectId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        selectId = R.id.repeat_mode_off;
                    }
                }
                selectItem = submenu.findItem(selectId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so their return value comes from the parent class;
     * the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share the current track with other people
            case R.id.share: {
                // With a prepared service the message uses its now playing text, unless that is
                // empty or the no_track text, followed by the URI of a remote item; otherwise the
                // list's current item is described. An empty result falls back to NowPlayingText.
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            NowPlayingText.getText(this, fallbackIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop the current play list
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Expand and save the playlist
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Turn on shuffle mode
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Turn off shuffle mode
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Turn off repeat mode
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // Repeat this track
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Repeat the entire list
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info lookup so its callback finds no pending item, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Coming back to an expandable list, the stored manager status decides: an expanded list is
     * expanded again and a saved one is reloaded from the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217117_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service only when no bind is done or outstanding, binds the cache service,
     * registers the three receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries the START action with player type 0.
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and then onStop skips
            // the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the ringtone setter receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the interface
        refreshPlaybackUi();
    }

    /**
     * Looks up the seek bar again because onStop clears it. The bar is disabled unless the service
     * plays this list; when the service is prepared, the bar's maximum, position, total time and
     * title are set, and polling starts while it plays.
     */
    private void refreshPlaybackUi() {

        // Refresh the seekbar setup
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = (audioService != null && isPlayingThisPlaylist());
            if (!isPlaying) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                // An unprepared service has no usable duration, so only the position is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh. Only drags by the user
                // seek, and only while the service plays this list; the label follows the drag
                // even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // A playing service shows the pause button; a paused one shows play.
                updateControlsVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Undoes onStart in the opposite direction: the list is saved unless the manager is already
     * saving or expanding it, the cache task is cancelled, both services are unbound and all three
     * receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable) {
            if (!Audio217117_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for audio service messages
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone setter messages
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist manager messages
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove the used references
        titleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshProgress();
    }

    /**
     * A background color of -1 leaves the control bar's background unchanged; the control color is
     * then applied to the buttons and text, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys must match the ones onCreate reads, including the spelling of "LastBad7Html". The
     * scroll offset is read live from the info dialog only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once for each id and reused, and onPrepareDialog runs before
     * every showing; dialog 2 shows track info and dialog 3 is the progress dialog for a lookup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {

            // Information about a track
            case 2: {
                // Inflated without a parent because the dialog supplies its own frame; the view is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Display a progress dialog box while the track info is loading
            case 3: {
                // Cancelling the progress dialog cancels the lookup, clears the pending item and
                // removes the dialog, so the next request builds a new one; without a running
                // task, the cancel only closes the dialog.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the saved strings into the info view and hides the sections that have
     * nothing to show; for dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;

                // Display the title, or the default title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Display the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Display the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the stream metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Start the task that gets the track info while the progress dialog is shown
        else if (dialogId == 3) {
            // The lookup starts here instead of in the menu handler, so reopening the dialog after
            // recreation starts it again from the saved pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {

                // Streams get their metadata from the stream server
                if (item.type.isLive()) {

                    // Live streams are only queried when the URI differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty metadata.
                    boolean tryScrape = isUnseenBadHtml(item.uri);
                    if (tryScrape) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new TrackCallbackAdapter(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }

                // Read the info from the file itself
                else {
                    pendingItem = item;

                    // Files are read through Audio217117TrackInfoCallback: assets by a file
                    // descriptor, everything else by its URI.
                    TrackInfoListener listener = new Audio217117TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;

                        // Assets are looked up inside the playlist's folder, if it has one
                        try {
                            // The asset is opened inside the playlist folder when there is one, so
                            // folder "a" and URI "b.mp3" open "a/b.mp3".
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio217117.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read from their URI by a remote lookup task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to look up. The progress dialog is
                // removed with a toast, posted rather than done inside its own preparation.
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }
}
