/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, sends play, pause, stop and
 * skip commands to a bound AudioService as intents, and follows the service's state through
 * broadcasts. onStart binds AudioService and AudioCacheService and registers receivers for player,
 * ringtone and playlist-manager broadcasts, and onStop saves, unbinds and unregisters what is
 * bound and registered. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio217094_PlaylistManager, whose broadcasts replace
 * the local playlist and pass it on to the service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the local and the service playlist, while track info
 * dialogs fetch metadata on background tasks and ringtone actions pass through settings and
 * storage permission steps first.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev674155.app695224.Playlist.AdvanceReason;
import com.mivorio.dev674155.app695224.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app695224.Playlist.PlaylistSource;
import com.mivorio.dev674155.app695224.Playlist.RepeatMode;
import com.mivorio.dev674155.app695224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on the control buttons, row taps and row context menus from PlaylistAdapter all arrive at
 * this one activity, which dispatches on view id, row position or menu group.
 */
public class Audio217094
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sAutoStart = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last text passed to setTrackTitle; it is saved under "StatusText" and put back on the title
   * after recreation, and the Stopped handling compares it with the no_track string.
   */
  private String statusText;
  /**
   * Set by the player connection and dropped in onDestroy; every command path checks it for null,
   * so taps made before binding completes send nothing.
   */
  private AudioService audioService;
  /**
   * When null, downloads and deletes go to AudioCacheService as intents instead of direct calls,
   * while cancel and the cache part of rewind are skipped.
   */
  private AudioCacheService audioCacheService;
  /**
   * Created anew on each cache connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True while the track info dialog (id 2) should be on screen; saved across recreation and
   * cleared by the dialog's OK button or by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * The lookup started by dialog 3; cancelling the progress dialog and onDestroy stop it, and the
   * result handlers null it before the info is shown.
   */
  TrackInfoTask metadataTask;
  private TrackInfoTask metaTask;
  /**
   * Uri of the last live stream whose lookup gave no song title; isStatusChanged compares against
   * it so that stream is not queried again, and it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The trackInfo fields feed dialog 2 in onPrepareDialog and are saved in the bundle, so a
   * recreated dialog shows the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info dialog 3 is loading; it is parcelled into the bundle so the lookup can run
   * again after recreation, and cleared as soon as a result arrives.
   */
  AudioItem pendingTrack;
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private Playlist playlist;
  /**
   * Request code and track index kept while permission dialogs are open, because the answers come
   * back in separate callbacks; -1 means nothing pending, and codes 1, 2 and 3 select ringtone,
   * notification and alarm sounds.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestIndex = -1;
  /**
   * Passed to NowPlayingText.getText as the fallback source when built share text comes out empty.
   */
  int contextTrackIndex = -1;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * serviceStarting blocks a second bindService while one is already pending; onStop clears both
   * flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * These flags gate both the context menu entries and their handling in onContextItemSelected;
   * while false, the ringtone, notification and alarm entries are not added.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Chosen by Playlist.isExpandable in onCreate or restored from the bundle; it decides whether
   * onRestart reloads and onStop saves through the playlist manager.
   */
  private boolean playlistExpandable;
  /**
   * shareAllowed gates the per-track share entry, while showShareAction keeps or removes the share
   * item in the options menu.
   */
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blink tick; its value before the flip decides whether the current time is
   * shown or hidden.
   */
  private boolean blinkVisible = false;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * When true, the next service connection or playlist refresh plays track 0 and clears it;
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Remembers that refresh progress was requested before the menu item existed;
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean startProgressPending;
  /**
   * Keeps the refresh item in the options menu; when false the item is removed.
   */
  private boolean needRefreshAction;
  /**
   * Rotation of the default display read in onCreate; -1 until then.
   */
  private int displayRotation;
  /**
   * accentColor tints the play, pause and skip buttons, the title and time texts and active mode
   * indicators; defaultTintColor tints inactive indicators. applyToolbarColors recomputes both.
   */
  private int accentColor;
  private int defaultTintColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Created in the constructor, so it posts to the looper of the thread that constructs the
   * activity; task callbacks use it to run dialog changes there.
   */
  private final Handler mainHandler;
  /**
   * On connect it takes the service from the binder, refreshes the seek bar, starts blinking if
   * paused, and reconciles playlists: an empty service gets this playlist, a matching one replaces
   * the local copy so both share one instance, and an unrelated one is left playing.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ServiceBinder serviceBinder = (ServiceBinder)iBinder;
        // The binder carries the service in its service field, read with get().
        audioService = (AudioService)serviceBinder.service.get();
        serviceBound = true;

        // Runs before any playlist change so the controls show whatever the service already plays.
        updateSeekBar();
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }

        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no tracks receives this playlist without starting it, since auto start
          // is turned off.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
          }
          else {
            // Adopting the service's instance keeps the current index and player state shared, so
            // the adapter is pointed at that instance too.
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // A refresh requested before the service was bound is carried out now by playing the
          // first track.
          if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
        // The indicators follow the stored preferences rather than the service's own modes.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; the audioService reference stays until onDestroy.
        serviceBound = false;
      }
  };
  /**
   * On connect it asks the cache service to load "Audio217094_cache.dat" and starts a
   * CacheSyncTask that lines up cache states with the playlist and the player.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder b = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) b.service.get();
      cacheBound = true;
      audioCacheService.requestLoad("Audio217094_cache.dat");
      // A fresh task each time, since an AsyncTask instance can execute only once.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio217094.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      metaTask = null;
    }
  };
  private boolean cacheBound;
  /**
   * BlinkController runs this while playback is paused; each run shows or hides the current time
   * and flips blinkVisible, so the time alternates between visible and hidden.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {

      @Override
      public void run() {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
  });

  /**
   * Updates the seek bar and time from the service position, then reposts itself after 1000 ms
   * only while the service is playing, so the ticking ends by itself once playback stops.
   */
  private Runnable progressTicker =
    new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int pos = audioService.getPosition();
            // A position of -1 means none is known, so the time shows 0:00.
            if (pos != -1) {
              seekBar.setProgress(pos);
              String time = TimeFormatter.format(pos);
              setCurrentTime(time);

            }
            else {
              seekBar.setProgress(pos);
              setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(this, 1000);
            }
          }
        }
      }
    };
  private int toolbarColor;

  /**
   * Colors start at a fixed value until applyToolbarColors replaces them from the theme or the
   * toolbar swatch.
   */
  public Audio217094() {
    super();
    accentColor = 0xdfffffff;
    defaultTintColor = 0xdfffffff;
    mainHandler = new Handler();
    displayRotation = -1;
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
   * items and wraps the result in the listening_to string. For example, title "Song", empty
   * artist, album "Best", year "1999" gives "Song (Best, 1999)"; with no parts the title stays
   * "Song". An item without title uses its uri, and a null item an empty text.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText;
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String trackInfo = trackTitle + " (";
          if (hasArtist) {
            trackInfo += artist;
            if (hasAlbum) {
              trackInfo += ", " + album;
            }
            if (hasYear) {
              trackInfo += ", " + year;
            }
          }
          else if (hasAlbum) {
            trackInfo += album;
            if (hasYear) {
              trackInfo += ", " + year;
            }
          }
          else if (hasYear) {
            trackInfo += year;
          }
          trackTitle = trackInfo + ")";
        }
        // Remote items get their uri after a space, so shared text carries the location of the
        // stream or file.
        if (audioItem.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += audioItem.uri;
        }
      }
      else {
        trackTitle = audioItem.uri;
        if (trackTitle == null || trackTitle.length() <= 0) {
          trackTitle = "";
        }
      }
      nowPlayingText = trackTitle;
    }
    else {
      nowPlayingText = "";
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Records the code and index first, because the grant, rationale and dialog answers all arrive
   * later in callbacks that read them. When write storage is granted it acts at once and clears
   * them; otherwise it shows a rationale dialog or requests the permission directly, and
   * onRequestPermissionsResult finishes the job.
   */
  private void ensureStoragePermission(final int requestCode, final int pendingRequestIndex) {
    pendingRequestCode = requestCode;
    this.pendingRequestIndex = pendingRequestIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.
          shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A positive answer requests the permission with the stored code; the negative button,
            // any other button or cancelling clears the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio217094.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                Audio217094.this.pendingRequestIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            Audio217094.this.pendingRequestIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(Audio217094.this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    }
    else {
      // Codes 1, 2 and 3 pick the ringtone, notification and alarm types; any other code does
      // nothing before the pending values are cleared.
      switch (requestCode) {
        case 1: {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      pendingRequestCode = -1;
      this.pendingRequestIndex = -1;
    }
  }

  /**
   * Sends a LOAD intent to the playlist manager for "Audio217094_playlist.json" with the given
   * maximum age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long ageMillis) {
    Intent loadPlaylistIntent =
      new Intent("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.LOAD", null, Audio217094.this,
                 Audio217094_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217094_playlist.json");
    loadPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
    startService(loadPlaylistIntent);
  }

  /**
   * Clears the running task and pending track at once, then posts the dialog work to mainHandler
   * so it runs on the handler's thread whichever thread delivers the metadata.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    metadataTask = null;
    pendingTrack = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Dialog 3 is the progress dialog; removeDialog dismisses it and drops the managed
          // instance, so it is built anew next time.
          removeDialog(3);
          String lineSeparator = System.getProperty("line.separator");

          // Identity comparison with the empty sentinel; a song title is shown under the stream
          // title after a blank line, e.g. "Radio", an empty line, then "Artist - Song".
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
              trackInfoTitle = audioItem.title;
            }

            String listeningStatus;
            // Any nonzero online value counts as online.
            if (shoutcastInfo.online != 0) {
              listeningStatus = getString(R.string.metadata_status_online);
            }
            else {
              listeningStatus = getString(R.string.metadata_status_offline);
            }

            // Each statistic goes on its own line in a fixed order: status, current and unique
            // listeners, peak, maximum, bitrate.
            trackInfoShoutcast = listeningStatus + lineSeparator +
                                 getString(R.string.metadata_current_listeners,
                                           shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                 getString(R.string.metadata_peak_listeners,
                                           shoutcastInfo.peakListeners) + lineSeparator +
                                 getString(R.string.metadata_max_listeners,
                                           shoutcastInfo.maxListeners) + lineSeparator +
                                 getString(R.string.metadata_bitrate,
                                           shoutcastInfo.bitrate);
          }
          else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Live streams carry no artist, album or year, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isStatusChanged(audioItem.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, shuffling each when
   * SHUFFLE. The service list is shuffled only when its order differs from the local one or no
   * local list exists, so one shared instance is not shuffled twice. The mode is stored under
   * "PLAYLIST_MODE", and a non-empty message shows as a toast.
   */
  private void setPlaylistMode(ShuffleMode shuffleMode, String toastMsg) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean setCurrentIndex =
          playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
        if (setCurrentIndex) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so loadShuffleMode sees the new value right away.
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Code 50 returns from the system write-settings screen; if the permission is now granted, the
   * saved ringtone request continues to the storage step, otherwise it is dropped. The base class
   * is called for every code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
          ensureStoragePermission(pendingRequestCode, pendingRequestIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the local playlist to the service and starts at the current index; pause and stop
   * send intents. Previous and next go to the service when it plays this playlist; otherwise only
   * the local selection moves and the list is redrawn.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent =
              new Intent(audioService.getPlayAction(), null, Audio217094.this,
                         audioService.getClass());
            // Without a playlist the service is told to start at index 0.
            playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause: {
          if (audioService != null) {
            Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, Audio217094.this,
                         audioService.getClass());
            startService(pauseIntent);
          }
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            Intent stopIntent =
              new Intent(audioService.getStopAction(), null, Audio217094.this,
                         audioService.getClass());
            startService(stopIntent);
          }
          break;
        }
        case R.id.prev: {
          // When another playlist is playing, skipping only changes which row is current here and
          // leaves that playback alone.
          if (isPlayingThisPlaylist()) {
            Intent intent =
              new Intent(audioService.getPreviousAction(), null, Audio217094.this, audioService.getClass());
            startService(intent);
          }
          else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(Audio217094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.next: {
          if (isPlayingThisPlaylist()) {
            Intent intent =
              new Intent(audioService.getNextAction(), null, Audio217094.this, audioService.getClass());
            startService(intent);
          }
          else {
            if (playlist != null) {
              playlist.next(AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(Audio217094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle: {
          // The toggle reads the stored mode, not the playlist, so it agrees with the indicator
          // drawn from the same preference.
          ShuffleMode mode = loadShuffleMode();
          if (mode == ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat: {
          // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
          RepeatMode mode = loadRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        }
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    boolean isValidPosition = position >= 0;
    if (isValidPosition) {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The menu group names the action for onContextItemSelected and the item id carries the track
   * position. The info entry appears only for an existing item, and the ringtone entry also needs
   * a device with phone capability.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {

    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isCellularCapable()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio217094_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The item id is the track position; -1 goes to the base class. Groups 1 to 3 ask for settings
   * and storage permission before setting a sound, 4 shares, 6 opens track info, 11 to 13 start or
   * cancel downloads, 14 and 15 play, 16 to 18 pause, stop or rewind, and 19 deletes the cached
   * file. Unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      handled = true;
      switch (item.getGroupId()) {
        case 1: {
          if (ringtoneAllowed) {
            // Write-settings permission is checked first; without it the request goes through
            // requestWriteSettingsPermission and returns via onActivityResult to
            // ensureStoragePermission.
            if (canWriteSettings()) {
              ensureStoragePermission(1, itemIndex);
            }
            else {
              requestWriteSettingsPermission(1, itemIndex);
            }
          }
          break;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, itemIndex);
            }
            else {
              requestWriteSettingsPermission(2, itemIndex);
            }
          }
          break;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, itemIndex);
            }
            else {
              requestWriteSettingsPermission(3, itemIndex);
            }
          }
          break;
        }
        case 4: {
          if (shareAllowed) {
            Intent intent = null;
            String trackInfo;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                // The share text comes from the same builder as the options menu share, with
                // NowPlayingText as the fallback when it is empty.
                trackInfo = buildNowPlayingText(audioItem);
                if (trackInfo.length() == 0) {
                  trackInfo = getString(R.string.listening_to, NowPlayingText.getText(this, contextTrackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
              }
              else {
                Toast.makeText(Audio217094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(Audio217094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(itemIndex);
            if (item1 != null) {
              item1.type.isLive();
              // onPrepareDialog for dialog 3 reads pendingTrack, so it has to be set before
              // showDialog.
              pendingTrack = item1;
              showDialog(3);
            }
          }
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            // Live items and items that cannot be downloaded are skipped; the third argument is
            // true here and false in group 12, matching the AUTOPLAY extra of the intent used when
            // the cache service is not bound.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              }
              else {
                // Without a bound cache service the request goes as a DOWNLOAD intent built on the
                // application context.
                Intent intent =
                  new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(),
                             AudioCacheService.class);
                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                startService(intent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              }
              else {
                Intent intent =
                  new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(),
                             AudioCacheService.class);
                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancelling needs the bound cache service; there is no intent path for it.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: {
          playTrack(itemIndex);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrack(itemIndex);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {
          // pause
          if (audioService != null && playlist != null) {
            // Acts only when the chosen row is the current track of the playlist the service is
            // playing; other rows are ignored.
            boolean showingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            if (showingTrack) {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              Intent intent =
                new Intent(audioService.getPauseAction(), null, Audio217094.this,
                           audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            boolean showingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            if (showingTrack) {
              // stop
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              Intent intent =
                new Intent(audioService.getStopAction(), null, Audio217094.this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 18: {
          // rewind the track to the start
          if (audioService != null && playlist != null) {
            boolean showingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            boolean isUpdated = false;
            // The current track is sought to 0 in the service and its stored cache progress reset;
            // any other track only has its cache progress reset, which needs the cache service.
            // The list is redrawn only when something changed.
            if (showingTrack) {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              }
              isUpdated = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              isUpdated = true;
            }

            if (isUpdated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              // Deletes through the bound service, or by a DELETE intent when the cache service is
              // not bound.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                Intent intent =
                  new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                             getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          handled = super.onContextItemSelected(item);
          break;
        }
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Inflates the controls, wires the buttons and list, restores dialog and menu state from the
   * bundle, then picks a playlist source. When the manager is idle, an expandable playlist is
   * loaded from file and a plain one built from the resource arrays. When the manager is already
   * busy, only the flags are set, and refresh progress shows while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio217094_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps its own id instead of taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(Audio217094.this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Audio217094.this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(Audio217094.this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(Audio217094.this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(Audio217094.this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(Audio217094.this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean doMetaTask = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // Restored so onPrepareDialog has a track when the managed progress dialog is shown again.
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        doMetaTask = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is put back straight away, before the service reports its own.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;
    boolean loadPlaylist = !Audio217094_PlaylistManager.isLoadingOrExpanding(Audio217094.this);
    if (loadPlaylist) {
      playlistExpandable =
          Playlist.isExpandable(Audio217094.this, R.array.Audio217094_track_types, R.array.Audio217094_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; when a track info dialog or lookup is being restored, a maximum
        // age of 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !doMetaTask ? 86400000L : 0L);
      }
      else {
        // build the playlist from the resource arrays
        PlaylistExpander playlistExpander = new PlaylistExpander(Audio217094.this);
        playlistExpander.path = "Audio217094/playlist_695224_674155_217094";
        // addTracks returns the expander to use from here on, so its result replaces the local
        // variable.
        playlistExpander = playlistExpander.addTracks(Audio217094.this, R.array.Audio217094_track_files, R.array.Audio217094_track_titles, R.array.Audio217094_track_descriptions, R.array.Audio217094_track_types);
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        playlist = playlistExpander.build();
        // refreshPlaylistView creates the adapter and restores the scroll position for the freshly
        // built list.
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start while the manager is busy, expandability is still computed so the refresh
      // item appears in the menu.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(Audio217094.this, R.array.Audio217094_track_types, R.array.Audio217094_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio217094_PlaylistManager.isExpanding(Audio217094.this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(Audio217094.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowService.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to derive the accent from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Id 2 is the track info dialog, whose OK button and cancel both clear showingTrackInfo; id 3 is
   * an indeterminate progress dialog whose cancel stops the running lookup. Other ids go to the
   * base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    boolean done = false;
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
            }).create();
        done = true;
        break;
      }
      case 3: {
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);
        ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // With no task running, cancelling just dismisses the dialog.
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingTrack = null;
                removeDialog(3);
              }
            }
          });
        done = true;
        break;
      }
    }

    if (!done) {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * The share item becomes an always-shown action or is removed, and the refresh item is kept only
   * when needRefreshAction is set. A progress request made before the menu existed is applied here
   * through showRefreshAction. The result comes from the base class's three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        {
          if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    }
    else {
      // remove the Share menu item
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running lookup so its callback does not open dialogs on a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  /**
   * Share builds its text from the service when a track is prepared, skipping the no_track
   * placeholder and adding the uri for remote items, else from the local current item, with
   * NowPlayingText as the last fallback. Shuffle items return false, and repeat items do so
   * without a playlist, so the base class sees them too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
            new Intent(audioService.getStopAction(), null, Audio217094.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position and current track are saved before the playlist is rebuilt by
        // expanding.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share: {
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(audioItem);
        }
        String trackInfo = nowPlayingText;
        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, NowPlayingText.getText(this, contextTrackIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(intent);
        handled = true;
        break;
        }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(Audio217094.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      default:
        handled = false;
    }

    // The base class is asked only when this method did not handle the item.
    handled = handled || super.onOptionsItemSelected(item);
    return handled;
  }

  /**
   * Saving here keeps the scroll row and current track in the activity preferences, where
   * refreshPlaylistView reads the row back.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For id 2, each section's heading, divider line and text show only when its value is non-empty
   * and are set to GONE otherwise. For id 3 the lookup starts: live items query stream metadata
   * unless their uri matches lastBadHtml, assets are read through a file descriptor, and other
   * items go to RemoteInfoTask. With no pending track the dialog is removed and an error toast
   * shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or missing title shows the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            }
            else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the text is laid out, when the saved offset can
                // be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        if (pendingTrack != null) {
          if (pendingTrack.type.isLive()) {
            boolean changed = false;
            String status = pendingTrack.uri;
            // False for the uri that last gave no song title, so that stream opens with empty info
            // without another query.
            changed = isStatusChanged(status);

            if (changed) {
              final AudioItem audioItem = pendingTrack;
              MetadataTask.TrackCallback response = new MetadataTask.TrackCallback() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                  boolean ignore;
                  // A missing result, the empty sentinel or a result with no song title all count
                  // as no data. The stream's uri is kept in lastBadHtml, and the dialog still
                  // opens with the empty info.
                  if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    ignore = true;
                  }
                  else {
                    String title = shoutcastInfo.getSongTitle();
                    ignore = title == null || title.length() == 0;
                  }

                  if (ignore) {
                    // Remembering the uri makes the next info request for this stream skip the
                    // query.
                    lastBadHtml = audioItem.uri;
                    shoutcastInfo = ShoutcastInfo.empty();
                  }
                  else {
                    lastBadHtml = null;
                  }

                  showTrackInfo(audioItem, shoutcastInfo);
                }
              };

              MetadataTask shoutcastTask = new MetadataTask(response);
              metadataTask = shoutcastTask;
              shoutcastTask.execute(new String[] {pendingTrack.uri});
            }
            else {
              showTrackInfo(pendingTrack, ShoutcastInfo.empty());
            }
          }
          else {
            final AudioItem audioItem = pendingTrack;
            TrackInfoListener response = new TrackInfoListener() {
              @Override
              public void onTrackInfo(final TrackInfo result) {
                // Cleared before posting, so a state save in between does not restart the lookup.
                metadataTask = null;
                pendingTrack = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      handleTrackInfoResult(result, audioItem);
                    }
                  });
                }
              }
            };

            if (pendingTrack.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(response);
              metadataTask = assetTask;
              try {
                String assetFilename = pendingTrack.uri;
                // The playlist folder is prefixed to the asset path, e.g. folder "music" and uri
                // "a.mp3" give "music/a.mp3"; an empty or missing folder leaves the uri unchanged.
                String audioFolder = playlist != null ? playlist.folder : null;
                if (audioFolder != null && !"".equals(audioFolder)) {
                  assetFilename = audioFolder + '/' + assetFilename;
                }
                // openFd throws IOException when the asset cannot be opened, which ends in an
                // error toast instead of the dialog.
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
              }
              catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingTrack = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio217094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(response);
              metadataTask = remoteTask;
              remoteTask.execute(new String[] {pendingTrack.uri});
            }
          }
        }
        else {
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Audio217094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * The checked entries of the shuffle and repeat submenus are set from the stored modes each time
   * the menu is prepared; an unknown repeat value marks OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // update the mode items
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        ShuffleMode mode = loadShuffleMode();
        MenuItem modeItem = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        RepeatMode mode = loadRepeatMode();
        int itemResId = 0;
        switch (mode) {
          case OFF:
            itemResId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            itemResId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemResId = R.id.repeat_mode_single;
            break;
          default:
            itemResId = R.id.repeat_mode_off;
            break;
        }
        MenuItem modeItem = repeatSubMenu.findItem(itemResId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 set the matching sound for the stored track index when the first result is a
   * grant; other codes go to the base class. The pending request is cleared afterwards in every
   * case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  /**
   * For an expandable playlist, an EXPANDED status starts expanding again and SAVED loads the file
   * with a one-day maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.isEnabled();
      PlaylistStatus status = Audio217094_PlaylistManager.getStatus(Audio217094.this);
      if (status == PlaylistStatus.EXPANDED) {
        // start expanding
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // start reading
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the dialog only while it is showing; otherwise the key is not
   * written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with a START intent unless it is bound or a bind is pending, binds the
   * cache service, registers the three receivers once each, and refreshes the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(Audio217094.this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent =
        new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, Audio217094.this, AudioService.class);
      intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService returns whether the bind was accepted; the connection callback sets the flag
      // again once connected.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters all receivers and drops the cached title and
   * seek bar views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio217094_PlaylistManager.isSavingOrExpanding(Audio217094.this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // With titleView null, the next updateSeekBar looks it up again and reloads the now playing
    // text.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * -1 means no title color was found, so the controls keep their background; the button color is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
    if (titleColor != -1) {
      toolbarColor = titleColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(buttonColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * One Toast is reused, so a new message replaces the shown text instead of queuing another
   * toast.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL; Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a mode name.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Reads the repeat mode stored under "REPEAT_MODE", defaulting to OFF; Enum.valueOf throws
   * IllegalArgumentException for text that is not a mode name.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Records the text in statusText so it can be saved and restored, then sets it on the title
   * view, looking the view up only when none is cached.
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
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * With -1, the accent comes from the toolbar theme's text color if the theme attribute resolves;
   * otherwise the given button color is used. The inactive tint is the theme's secondary text
   * color derived from the accent, or the accent itself without a toolbar theme. Buttons, title
   * and times get the accent, and the mode indicators the inactive tint until their update methods
   * change it.
   */
  private void applyToolbarColors(int buttonColor) {
    if (buttonColor == -1) {
      // no button color was given, so derive one from the toolbar theme
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context toolbarStyle = ThemeUtils.resolveStyle(this, toolbarTheme);
        accentColor = ThemeUtils.getTextColor(toolbarStyle);
      }
    }
    else {
      accentColor = buttonColor;
    }
    defaultTintColor = accentColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context toolbarStyle = ThemeUtils.resolveStyle(this, toolbarTheme);
      defaultTintColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, accentColor);
    }

    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      default: {
        throw new java.lang.IllegalArgumentException("Invalid type: " + type);
      }
    }
    return typeName;
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and a non-live item, and the
   * ringtone type also needs phone capability; a failed check shows a toast naming the reason.
   * When all pass, the item, folder and type go to SetRingtoneService, which reports through the
   * RINGTONE_SET and ERROR broadcasts.
   */
  private void setRingtone(int pressedIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(pressedIndex)) {
          selectedItem = playlist.getItem(pressedIndex);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLive()) {
            String cantSetRingtoneText = getString(R.string.unable_to_set_live_stream, getTypeName(type));
            Toast toast = Toast.makeText(Audio217094.this, cantSetRingtoneText, Toast.LENGTH_LONG);
            toast.show();
          }
          else if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            String deviceNotSupportedText = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast toast = Toast.makeText(Audio217094.this, deviceNotSupportedText, Toast.LENGTH_LONG);
            toast.show();
          }
          else {
            Intent intent = new Intent(Audio217094.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(Audio217094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Audio217094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String cantSetRingtoneText = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
      Toast toast = Toast.makeText(Audio217094.this, cantSetRingtoneText, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Before API 23 this permission is granted at install time, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), and with a playlist its
   * player state name and current index, in the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == RecyclerView.NO_POSITION) {
        firstIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIndex);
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
   * True only when the service is bound and plays a playlist that isSameAs the local one; controls
   * use it to choose between commanding the service and moving only the local list.
   */
  private boolean isPlayingThisPlaylist() {
    boolean doToggle =
      audioService != null &&
      playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
    return doToggle;
  }

  /**
   * Returns true when the uri differs from lastBadHtml; a null uri gives false. For example, with
   * lastBadHtml null any non-null uri returns true.
   */
  private boolean isStatusChanged(String status) {
    boolean changed;
    if (status != null) {
      if (!status.equals(lastBadHtml)) {
        changed = true;
      }
      else {
        changed = false;
      }
    }
    else {
      changed = false;
    }

    return changed;
  }

  /**
   * A device without a telephony service counts as capable; otherwise any phone type other than
   * NONE does.
   */
  private boolean isCellularCapable() {
    TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean cellularCapable = telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return cellularCapable;
  }

  /**
   * Builds a playlist holding only path, modes and owner and hands it to the manager through the
   * static setCurrentPlaylist, then sends the resource array ids and file name with
   * SAVE_AFTER_EXPANDING set. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent expandPlaylistIntent =
      new Intent("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217094_PlaylistManager.class);
    PlaylistExpander playlistExpander = new PlaylistExpander(Audio217094.this);
    playlistExpander.path = "Audio217094/playlist_695224_674155_217094";
    playlistExpander.source = PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = loadShuffleMode();
    playlistExpander.repeatMode = loadRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audio217094_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217094_track_files);
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217094_track_titles);
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217094_track_descriptions);
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217094_track_types);
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217094_playlist.json");
    expandPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylistIntent);

    // show the user that the playlist is being expanded
    showRefreshAction();
  }

  /**
   * The playlist passes through the static setCurrentPlaylist before the SAVE intent, so the
   * manager reads it from there.
   */
  private void savePlaylist() {
    Intent savePlaylistIntent =
      new Intent("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.SAVE", null, Audio217094.this,
                 Audio217094_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217094_playlist.json");
    Audio217094_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Sets the mode on the service and the local playlist, updates the indicator, stores it under
   * "REPEAT_MODE" and shows a non-empty message as a toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both with the accent.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        default:
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE only switches the tint
   * to the accent.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pause shows only when playing and the service plays this playlist; otherwise play shows, so
   * exactly one of the two is visible when both views exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean doToggle =
      isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      int visibility;
      if (doToggle) {
        visibility = View.GONE;
      }
      else {
        visibility = View.VISIBLE;
      }
      playButton.setVisibility(visibility);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      int visibility;
      if (doToggle) {
        visibility = View.VISIBLE;
      }
      else {
        visibility = View.GONE;
      }
      pauseButton.setVisibility(visibility);
    }
  }

  /**
   * Stores the request, then asks for confirmation; OK opens the system write-settings screen for
   * this package with request code 50, which onActivityResult handles. The negative button, any
   * other button or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int pendingRequestIndex) {
    pendingRequestCode = requestCode;
    this.pendingRequestIndex = pendingRequestIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettings.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
            startActivityForResult(writeSettings, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            Audio217094.this.pendingRequestIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        Audio217094.this.pendingRequestIndex = -1;
      }
    });
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showConfirmDialog(String request, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).
                                     setMessage(request).
                                     setPositiveButton(android.R.string.ok, clickListener).
                                     setNegativeButton(android.R.string.cancel, clickListener).
                                     setOnCancelListener(cancelListener).
                                     create().
                                     show();
  }

  /**
   * Expands the refresh item's action view to show progress, or, when the menu has not been built
   * yet, sets startProgressPending so onCreateOptionsMenu does it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    }
    else {
      startProgressPending = true;
    }
  }

  /**
   * Clears the pending flag even without a menu item, so a later menu does not show stale
   * progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Looks up the seek bar anew on each call. It is enabled only when the service plays this
   * playlist; then a prepared track sets the maximum to the duration, fills current and total
   * times and starts progressTicker if playing. The change listener seeks only on user drags while
   * this playlist plays, and play and pause buttons are updated last.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is filled only when no view is cached, which is the case after onStop or
          // playTrack.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            String time = TimeFormatter.format(pos);
            setCurrentTime(time);

          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          duration = audioService.getDuration();
          String total = "";
          if (duration != -1) {
            total = TimeFormatter.format(duration);
          }
          else {
            total = "0:00";
          }
          setTotalTime(total);

          if (audioService.isPlaying()) {
            // progressTicker reposts itself each second afterwards while playback continues.
            seekBar.postDelayed(progressTicker, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the setProgress calls made by the ticker and by broadcasts, so
                // those do not seek the service.
                if (fromUser && audioService != null) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  String curtime = TimeFormatter.format(progress);
                  setCurrentTime(curtime);
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });

          updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * A null result shows "(Info unavailable)" with "(Unknown)" as the description. A missing title
   * falls back to the uri, and a missing year counts as unknown and shows blank.
   */
  private void handleTrackInfoResult(TrackInfo result, AudioItem trackObject) {
    String uri = "(Unknown)";
    String artist = "";
    String album = "";
    String title = uri;
    String year = "";

    trackInfoTitle = "";
    if (result != null) {
      // With a result, the uri replaces "(Unknown)" and serves as description and as title
      // fallback.
      uri = trackObject.uri;
      if (result.artist == null) {
        artist = "";
      }
      else {
        artist = result.artist;
      }
      if (result.album == null) {
        album = "";
      }
      else {
        album = result.album;
      }
      if (result.title == null) {
        title = uri;
      }
      else {
        title = result.title;
      }
      year = result.year;
      trackInfoTitle = title;
      trackInfoAlbum = album;
      trackInfoArtist = artist;
      if (year != null) {
        trackInfoYear = year;
      }
      else {
        trackInfoYear = "";
      }
      trackInfoShoutcast = "";
    }
    else {
      trackInfoTitle = "(Info unavailable)";
    }
    // The description shows the uri, or "(Unknown)" when there is no result.
    trackInfoDescription = uri;
    trackInfoScrollY = 0;

    showingTrackInfo = true;
    showDialog(2);
  }

  /**
   * Creates the adapter on first use, or swaps the playlist into the existing one, then scrolls to
   * the stored "listIndex". A pending refresh starts track 0 when the service is stopped, or
   * paused on a different playlist, and is cleared either way once the service is bound.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217094);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int scrollIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollIndex);
        }
      }

      if (refreshPending && playlist != null && audioService != null) {
        boolean newList = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && newList)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Plays the track at the specified index.
   * @param position the position of the track
   */
  private void playTrack(int position) {
    // Sets the local current index, takes the item from the adapter, hands the playlist to the
    // service without auto start and sends a play intent with the index. Without a bound service
    // it binds with the same intent; otherwise it refreshes the seek bar. Nothing is sent when the
    // adapter has no item at that position.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(position);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent playIntent =
        new Intent(audioService.getPlayAction(), null, Audio217094.this,
                   audioService.getClass());
      playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                          position);

      startService(playIntent);
      // Dropping the cached title view makes updateSeekBar fetch the new now playing text.
      titleView = null;

      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Hands the given playlist to the service, keeping the service's current track
   * when the service already plays a matching playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // A service playlist that differs from the local one and is not the same as the new one
        // keeps playing unchanged. Otherwise the service's current item is located in the new
        // playlist and becomes its current index.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int playlistIndex = servicePlaylist.getCurrentIndex();
          // The service list's own index is trusted only if it points at the item the service is
          // actually on; otherwise the item is searched in the new list, first as an item and then
          // by uri.
          if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              playlistIndex = newPlaylist.indexOf(audioItem);
              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else {
              playlistIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }
        // The new playlist takes over the service's playback state before it is handed over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and the file at the cache path
   * exists.
   */
  private boolean isCachedFileAvailable(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist with
   * the stored modes, sync it with the service, redraw, and re-hand it when the service was
   * playing this list; LOADED also saves it and restarts blinking if paused. NOT_LOADED starts
   * expanding, and an ERROR with ERROR_EXPANDING hides the progress.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is true when the service is bound and has no playlist or one that isSameAs
        // the old local list.
        boolean wasPlaying = false;
        if (audioService != null) {
          wasPlaying = true;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
            wasPlaying = false;
          }
        }

        // Modes come from preferences, so a loaded file does not override the stored choice.
        RepeatMode restoreRepeatMode = loadRepeatMode();
        ShuffleMode restoreShuffleMode = loadShuffleMode();

        Playlist currentPlaylist = Audio217094_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = restoreRepeatMode;
          playlist.shuffleMode = restoreShuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // The adopted playlist is written back through the manager's SAVE action.
          savePlaylist();

          if (audioService != null && wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = false;
        if (audioService != null) {
          wasPlaying = true;
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
            wasPlaying = false;
          }
        }

        RepeatMode restoreRepeatMode = loadRepeatMode();
        ShuffleMode restoreShuffleMode = loadShuffleMode();

        Playlist currentPlaylist = Audio217094_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = restoreRepeatMode;
          playlist.shuffleMode = restoreShuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (audioService != null && wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Progress ends even when the manager has no playlist to hand over.
        hideRefreshAction();
      }
      else if (!"com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status that is not a
          // constant name.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates buttons,
   * seek bar, time and blinking for Playing, Preparing, Paused and Stopped and then redraws the
   * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
          intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

          // The STATE extra has to hold a PlaybackState name; valueOf throws otherwise.
          switch (AudioService.PlaybackState.valueOf(state)) {
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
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
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            }
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");

              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is blanked unless it already shows the no_track placeholder.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track placeholder; while stopped, new text arriving over a
          // real title blanks it instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else {
            if (audioService != null) {
              if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
              }
            }
          }

          setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the files on disk
   * and with what the service is playing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; the task reads the activity's fields from its
     * background thread.
     */
    Audio217094 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Both settings are read once per run, before the loop.
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean downloadAllowed = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each step, so the cancel in onStop stops it between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A complete entry is marked incomplete when storage is unavailable or its file is
                // gone.
                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                  activity.audioCacheService.setComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, queued downloadable non-live items are started without
                // autoplay.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.download(audioItem.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isServicePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING or PLAYING while playing and PAUSED while
              // paused, and each such update counts as a change.
              if (isServicePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without the player bound, only the file check runs.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).complete
                  && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                activity.audioCacheService.setComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
      }
      // Boxed so the result can pass through AsyncTask's Object-typed onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
