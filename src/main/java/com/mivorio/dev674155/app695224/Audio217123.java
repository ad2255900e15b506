/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. It builds the playlist from resource arrays, or loads, expands and saves it
 * through Audio217123_PlaylistManager, and shows it in a RecyclerView. The control bar has
 * play/pause, previous/next, a seek bar and shuffle/repeat indicators. Playback is requested by
 * starting the service with action intents, and the service reports back through broadcasts that
 * update the UI only while it holds the same playlist as this screen. Services and receivers are
 * attached in onStart and released in onStop, shuffle and repeat choices persist in shared
 * preferences, and a per-row context menu offers track info, sharing, ringtone setting and cache
 * actions.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Serves as the click listener for the control-bar buttons and as both adapter callbacks (row tap
 * and row context menu), so refreshPlaylistView passes this activity to PlaylistAdapter in several
 * listener roles.
 */
public class Audio217123 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only passed to NowPlayingText.getText to build fallback share text; no method here assigns
     * it after this initializer.
     */
    int nowPlayingMode = -1;

    /**
     * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
     * which groups onContextItemSelected acts on; none of them is reassigned in this class.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Carry a ringtone request across the permission dialog, the system settings screen and the
     * permission callback; -1 in both means nothing is pending, and every outcome path resets them
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Mirrors the last text given to setTitleText, even when the title view is missing, so it can
     * be saved in the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set true when a non-configuration instance is being retained and reset to false in every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays the request through showRefreshAction once refreshMenuItem is
     * known.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays must be expanded by the playlist manager; it chooses between
     * load/expand/save through the manager and building the playlist inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
     * and set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * State of the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null from the context-menu choice until
     * showTrackInfo, a failed asset open or a cancelled progress dialog clears it, and it is saved
     * in the bundle so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * URI compared by isNewBadHtml: a live item whose uri equals it skips the metadata fetch and
     * shows empty stream info; the value is carried through the instance-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * Inflated when dialog 2 is created and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while null,
     * showRefreshAction can only record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views looked up lazily on first use; onStop clears seekBar and titleView, so those two are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton play;
    private ImageButton pause;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A single Toast is created on first use and reused, so a new message replaces the text of the
     * one on screen instead of queueing another.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    private static boolean defaultFlag = true;
    /**
     * Used only by isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();

    /**
     * Started when the cache service connects and cancelled in onStop; it reads this activity's
     * fields from its worker thread.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheTaskHolder;
    /**
     * The playlist this screen shows; it can be a different object from the service's playlist,
     * and isPlayingCurrentPlaylist compares the two with isSameAs to decide whether service events
     * apply here.
     */
    private Playlist playlist;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, and cleared
     * in onStop and when the connection drops.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint colours for the control bar; both start as 0xdfffffff until applyToolbarColors replaces
     * them from the theme or the toolbar swatch.
     */
    private int toolbarSwatch;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Service reference obtained in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean bindingRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread; dialog work from showTrackInfo and the fetch error paths is posted
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it syncs the control bar and reconciles the service's
     * playlist with this screen's playlist; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Reaches the service object through the reference held by the ServiceBinder rather
            // than calling a method on the binder.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioServiceBound = true;
            // Brings the seek bar, time labels and play/pause buttons in line with the service
            // state as soon as the service is reachable.
            updateSeekBar();
            // A paused service stops the blinking of the current-time label that the state
            // broadcasts may have started.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist, positioned at the start and with auto
                // start off, so connecting never begins playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
                    if (ad != null) {
                        ad.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh plays the first track now that the service can receive the
                // play intent.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Indicators are drawn from the persisted modes, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it asks the service to load its data file and
     * then runs a CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The load request is issued before the sync task starts, so the task sees whatever
            // the service has loaded by the time it runs.
            audioCacheService.requestLoad("Audio217123_cache.dat");
            // A new task is created on each connection because an AsyncTask instance can be
            // executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio217123.this;
            cacheTask.execute();
        }

        // Both the bound flag and the task holder are cleared when the cache service goes away.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTaskHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control-bar updates; it is registered in onStart for the
     * five actions it tests and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds the same playlist as this
            // screen, so playback started from another playlist never changes this control bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // While a track prepares: title from the service, pause button shown, time
                    // label blinking, and progress reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateSeekBar re-reads duration and position and restarts the one-second
                    // progress loop if the service reports it is playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it currently shows the no_track
                        // text. Example: statusText "Song A" becomes "", while a no_track title
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are re-bound after every state change so each row redraws with the new
                // playback state.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares units with the seek bar maximum, which updateSeekBar
                    // sets from the service duration, and the same number is formatted by
                    // TimeFormatter for the label.
                    int seekPos = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String ttl = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                if (ttl == null || ttl.length() == 0) {
                    ttl = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        ttl = "";
                    }
                }
                setTitleText(ttl);
            } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio217123_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * current playlist while keeping the persisted modes, NOT_LOADED starts an expansion, and
     * ERROR may end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; it is also true when the service has no playlist, and
                // false while no service is connected.
                boolean sameAsServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The persisted modes are read first and copied onto the loaded playlist, so
                // loading never resets the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static holder, not through the
                // broadcast extras.
                Playlist loadedPlaylist = Audio217123_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist must run before the view refresh so the new playlist's current
                    // index is aligned with the service's current item.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    // The service is switched to the new instance only if it was on the old
                    // playlist or had none, so playback from an unrelated playlist is left
                    // untouched.
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Same pause check as on service connection: a paused service stops the
                    // time-label blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was delivered, so the track arrays are expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, except there is no save call here
                // because expandPlaylist already asks the manager to save after expanding; the
                // refresh progress is hidden whether or not a playlist was delivered.
                boolean sameAsServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio217123_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // collapses the refresh action, and other statuses are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE; it
     * returns true when the service is missing or any phone type is reported. The ringtone menu
     * entry and TYPE_RINGTONE requests require true.
     */
    private boolean isNonCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * From API 23 on, writing system settings needs the special grant checked by
     * Settings.System.canWrite; on earlier releases this returns true without any check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Lower-cases "Audio" with the default locale and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text; later calls only change the text and show it
            // again.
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
     * Builds share text for one item, always wrapped in the listening_to format. It uses the title
     * followed by the non-empty parts of artist, album and year in parentheses, appends the uri
     * for remote items, and uses the uri alone for untitled items. Example: title "Song", artist
     * "", album "Live", year "1999" gives "Song (Live, 1999)"; with artist "Band" as well it gives
     * "Song (Band, Live, 1999)".
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistHas = (artist != null && artist.length() > 0);
                boolean albumHas = (album != null && album.length() > 0);
                boolean yearHas = (year != null && year.length() > 0);
                s = title;
                // The parentheses are added only when at least one part is non-empty, and the
                // comma placement depends on which part comes first.
                if (artistHas || albumHas || yearHas) {
                    s += " (";
                    if (artistHas) {
                        s += artist;
                        if (albumHas) {
                            s += ", " + album;
                        }
                        if (yearHas) {
                            s += ", " + year;
                        }
                    } else if (albumHas) {
                        s += album;
                        if (yearHas) {
                            s += ", " + year;
                        }
                    } else if (yearHas) {
                        s += year;
                    }
                    s += ")";
                }
                // A remote item's uri follows the description after one space.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title the uri alone is used, or an empty string when the uri is also
                // missing.
                String uri = item.uri;
                if (uri == null || uri.length() == 0) {
                    s = "";
                } else {
                    s = item.uri;
                }
            }
        }
        // An empty description still yields the format text with an empty argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Re-syncs the seek bar with the service. It is enabled only while the service holds this
     * playlist; once the service is prepared, the maximum becomes the duration and the progress
     * the current position, the labels follow, and a one-second update loop starts while playing.
     * In every other case the bar is disabled, or reset to 0 while the service prepares.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is set before the progress so the position is not clamped to an
                    // old, shorter range.
                    seekBar.setMax(audioService.getDuration());
                    // A missing title view (cleared by onStop or playTrackAt) is taken as the
                    // signal to refresh the title from the service.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // -1 from getPosition or getDuration means the value is unknown, and the label
                    // falls back to 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progressRunnable chain; it reposts itself every second while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    // An unprepared track only resets the progress; the previous maximum is kept.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek the
                // service, and only while it plays this playlist; the label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // Here audioService is non-null because the surrounding branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when there is no service or when the service plays another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Central gate for applying service state to this screen: true only when the service is
     * connected and its playlist isSameAs this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the pause button in place of play only when asked to and when the service plays this
     * playlist; otherwise play is shown. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean visible) {
        if (visible && isPlayingCurrentPlaylist()) {
            if (play == null) {
                play = (ImageButton) findViewById(R.id.play);
            }
            if (play != null) {
                play.setVisibility(View.GONE);
            }
            if (pause == null) {
                pause = (ImageButton) findViewById(R.id.pause);
            }
            if (pause != null) {
                pause.setVisibility(View.VISIBLE);
            }
        } else {
            if (play == null) {
                play = (ImageButton) findViewById(R.id.play);
            }
            if (play != null) {
                play.setVisibility(View.VISIBLE);
            }
            if (pause == null) {
                pause = (ImageButton) findViewById(R.id.pause);
            }
            if (pause != null) {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so the text survives in the instance state
     * even when the view cannot be found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Cleared in onStop and playTrackAt; updateSeekBar treats null as a sign that the title must
     * be reloaded from the service.
     */
    private TextView titleView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible holds the
     * state to apply on the next run.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One-second progress loop posted on the seek bar: it copies the service position into the bar
     * and the label, then reposts itself only while the service is playing, so the chain ends
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // With -1 the bar receives -1, which ProgressBar clamps to its minimum, and
                    // the label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // Stopping the repost here is what ends the loop; updateSeekBar and the
                    // Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Sets up the control bar and the list, restores the dialog and refresh state, then decides
     * how to obtain the playlist: load or expand through the manager when the track arrays need
     * expansion, build it inline otherwise, or wait for a load or expansion the manager is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below need the content view in place; this class supplies audio_main
        // through its setContentView() override.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217123_activity_title);
        boolean resumingTrackInfo = false;
        // The music controls are inflated from a ViewStub; the stub is hidden if inflation yields
        // nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout file.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control-bar button routes to onClick; a button missing from the layout is skipped.
        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuff = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuff != null) {
            shuff.setOnClickListener(this);
        }

        ImageButton rep = (ImageButton)findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setOnClickListener(this);
        }

        // Unlike the other lookups this view is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes never resize the view itself, which saves layout
        // passes on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The keys must match those written in onSaveInstanceState, including "LastBad7Html" as
        // spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was running; onPrepareDialog restarts
            // it when the progress dialog is shown again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                resumingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Refresh state is restored so a running expansion can show its progress once the menu
            // exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // needsRefresh is reset here whatever the bundle held.
        needsRefresh = false;
        // A new load or build is started only when the manager is not already loading or
        // expanding; otherwise the result arrives later through PlaylistManagerReceiver.
        if (!Audio217123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217123_track_types, R.array.Audio217123_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track-info dialog is open or being resumed, and one
                // day otherwise.
                long maxAge = 0L;
                if (!showingTrackInfo && !resumingTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms is computed in int arithmetic, which
                    // fits below Integer.MAX_VALUE (2,147,483,647), and then widens to long.
                    long day = 24 * 60 * 60 * 1000;
                    maxAge = day;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Same path as expandPlaylist, so playlists from both routes carry the same path.
                expander.path = "Audio217123/playlist_695224_674155_217123";
                Playlist.PlaylistExpander expander2 =
                        expander.addTracks(this, R.array.Audio217123_track_files,
                                R.array.Audio217123_track_titles,
                                R.array.Audio217123_track_descriptions,
                                R.array.Audio217123_track_types);
                // The new playlist starts with the persisted shuffle and repeat modes and records
                // this class as its owner.
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed
            // because there is no bundle to restore it from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217123_track_types, R.array.Audio217123_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows progress now, or later once the menu exists.
            if (Audio217123_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no display is returned.
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the content colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog and refresh state read back in onCreate. The scroll offset is written only
     * while the info dialog is showing and its scroll view is found; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View trackInfoScroller = null;
        // The live scroll offset is read from the dialog view so a recreated dialog can reopen at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in this activity's private preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible, such as an empty list or a row taller than the
            // screen) is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // getPreferences uses a file private to this activity, separate from the shared mode
            // preferences read by getShuffleMode.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int selectedPos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", selectedPos);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-attaches everything onStop released: it binds both services, registers the three
     * receivers and resyncs the seek bar. Until the audio service connects, that resync only
     * disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start so a setting changed elsewhere takes effect
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; bindingRequested blocks a
        // second bind before onServiceConnected runs.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent i = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
            // exists.
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        // The flag takes bindService's result, so a failed bind is retried on the next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, which keeps registrations balanced.
        if (audioReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, i);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, i);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, i);
            }
        }
        // Runs before the service connects on a cold start, so the connection callback repeats it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, then releases in reverse what onStart acquired: it cancels the
     * cache task, unbinds both services, unregisters the receivers, clears cached views and
     * collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports a save or expansion in progress.
        if (playlistExpandable) {
            if (!Audio217123_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interruption lets the sync loop stop at its next isCancelled check and
        // keeps onPostExecute from refreshing the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingRequested is cleared along with the flag so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Every receiver registered in onStart is unregistered here, and its field set to null so
        // onStart registers a new one.
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so later calls look them up again.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so no stale progress request is replayed when the
        // menu is created.
        hideRefreshAction();
    }

    /**
     * Scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Marks that an instance is being retained across a configuration change; the flag is cleared
     * in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 leaves the control-bar background alone; the content colour is passed on,
     * where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int content) {
        // The swatch is stored and used as the music controls' background.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        // Runs even when no swatch was given, so the control tints follow the content colour
        // either way.
        applyToolbarColors(content);
    }

    // -1 means: take the content color from the toolbar theme
    private void applyToolbarColors(int content) {
        if (content == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(Audio217123.this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(Audio217123.this, toolbarThemeAttr));
            }
        } else {
            activeColor = content;
        }
        // Inactive starts equal to active and becomes the theme's secondary text colour derived
        // from the active colour when a toolbar theme attribute exists.
        inactiveColor = activeColor;
        // The theme attribute is looked up a second time because the first lookup happens only
        // when content is -1.
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(Audio217123.this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(Audio217123.this, toolbarThemeAttr), activeColor);
        }

        // Buttons and labels get the active colour, while the shuffle and repeat indicators start
        // in the inactive colour until updateShuffleIndicator and updateRepeatIndicator set their
        // real state.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These two tints are later replaced by the indicator update methods according to the
        // current modes.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217123_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date from the
     * manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // EXPANDED triggers a fresh expansion, SAVED a load with a one-day maximum age (86,400,000
        // ms); any other status does nothing.
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217123_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long day = 24 * 60 * 60 * 1000;
                loadPlaylist(day);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null,
     * "x" gives true; a null uri always gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches control-bar clicks by view id. Play hands this playlist to the service and starts
     * it at the current index, pause and stop send the matching service actions, and previous/next
     * go to the service only when it plays this playlist. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always switches the service to this screen's playlist, even when it was
                    // playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as TRACK_INDEX, or 0 when there is no playlist;
                    // the player type is 0, matching the bind intent.
                    i.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous is handled by the service.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves to the next repeat mode in the cycle and shows its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Remembers the request, then explains why write-settings access is needed. OK opens this
     * app's page in the system settings and onActivityResult resumes the request; Cancel, back or
     * an outside tap clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings toggle for this application
                        // rather than the list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // Negative and any other button value fall through to the same reset.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Cancelling by back or an outside tap clears the pending request just like the
            // negative button.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(
            String reason,
            DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(Audio217123.this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before asking SetRingtoneService to act. Without it, the
     * rationale dialog is shown when Android asks for one, otherwise the permission is requested
     * at once, and onRequestPermissionsResult continues. With it, the request is carried out
     * immediately and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requsestCode, int trackIndex) {
        pendingRequestCode = requsestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale path requests the permission only after the user confirms, using
            // pendingRequestCode as the request code so the result maps back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request codes 1 to 3 are the REQUEST_* constants that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio217123.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code passed in is used directly; it equals pendingRequestCode, which
                // was assigned above.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requsestCode);
            }
        } else {
            // we already have permission, just go
            switch (pendingRequestCode) {
                // Each request code maps to one RingtoneManager type; an unknown code does nothing
                // but still clears the pending state.
                case REQUEST_RINGTONE_ACCESS:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_ACCESS:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_ACCESS:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on this branch; the permission paths clear it in their own callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Reached only for types other than ringtone, notification and alarm.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not live; a ringtone additionally needs isNonCellular to be true. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type; each failed
     * check shows its own toast instead.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED (read and write) passes; read-only media is rejected.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index rejected by isValidIndex leaves item null and leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become ringtones; the toast names the requested type
                    // through getTypeName.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isNonCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item travels as a parcelable extra, the same form used for it in the
                        // instance-state bundle.
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream info. Stream info other than the
     * ShoutcastInfo.empty() instance adds the song title under the item title and a status block.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item,  final ShoutcastInfo shoutcastInfo) {
        // The test uses reference equality, so only the instance returned by ShoutcastInfo.empty()
        // counts as empty.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String EOL = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line. Example: "Radio
            // X" and "Tune" give "Radio X", an empty line, then "Tune".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + EOL + EOL + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // Status block lines in order: online or offline, current and unique listeners, peak
            // listeners, maximum listeners, then bitrate, separated by the platform line
            // separator.
            if (shoutcastInfo.online != 0) {
                sb.append(getString(R.string.metadata_status_online));
            } else {
                sb.append(getString(R.string.metadata_status_offline));
            }
            sb.append(EOL);
            sb.append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            sb.append(EOL);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
            sb.append(EOL);
            sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
            sb.append(EOL);
            sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = sb.toString();

        } else {
            // Without stream info the shoutcast field is "", so onPrepareDialog hides that
            // section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are always set empty, so onPrepareDialog hides their sections for any
        // fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Creates the two managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
     * shown while info is fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Literal 2 and 3 equal DIALOG_TRACK_INFO_ID and DIALOG_GETTING_TRACK_INFO_ID, which
            // the rest of the class uses.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing showingTrackInfo stops onSaveInstanceState from
                                // recording the dialog as open, and lets onCreate use the one-day
                                // maximum age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The progress dialog's cancel listener aborts the running fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio217123.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch task exists. It cancels the task, forgets the
                        // pending item, and removes the dialog so the next showDialog creates a
                        // fresh one and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // removeDialog rather than dismiss, so the managed dialog is not
                            // restored after recreation.
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Receives fetched info. The pending state is cleared at once, and the UI steps run on the
     * handler's thread in order: close the progress dialog, fill the fields, reset the scroll to
     * the top, mark the dialog as showing, then show it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTrackItem = null;
        metadataTask = null;
        // Posting keeps dialog and view work on the main thread whichever thread delivers the
        // result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, shoutcastInfo);
                    // Fresh info always opens at the top; only a recreated dialog restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs on every showDialog, including after recreation. For the info dialog it fills each
     * section and hides the heading, divider and text of empty ones. For the progress dialog it
     * starts the fetch chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO_ID) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    // An empty or null title falls back to the track_has_no_title text instead of
                    // hiding the line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section shows heading, divider line and text together or hides all
                // three, so no orphan heading remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist is shown only when non-empty; fillTrackInfo sets it to "".
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                v = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                v = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                // The stream status block appears only when fillTrackInfo built one from stream
                // info.
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                v = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The scroll restore sits inside the description branch, so a saved offset is
                // reapplied only when a description is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams are queried for stream info rather than track tags.
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml skips the network and shows the dialog with empty
                    // stream info straight away.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.TrackCallback listener = new Audio217123StreamInfoCallback(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items get a track-info callback bound to this activity and the
                    // item.
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio217123TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor because they are not reachable by
                    // a file path.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses "a.mp3".
                            if (folder != null && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToast("Unable to access file");
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything neither live nor an asset is fetched by uri with
                        // RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio217123TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ids for the managed dialogs; they must match the case labels 2 and 3 in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * The first three serve as both pending request codes and permission request codes, so
     * onRequestPermissionsResult can map a code to a ringtone type; 50 separates the
     * settings-screen result.
     */
    private static final int REQUEST_RINGTONE_ACCESS = 1;
    private static final int REQUEST_NOTIFICATION_ACCESS = 2;
    private static final int REQUEST_ALARM_ACCESS = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids select the action; the item id of each entry carries the row
     * position.
     */
    private static final int RINGTONE_ITEM_GROUP_ID = 1;
    private static final int SOUND_ITEM_GROUP_ID = 2;
    private static final int ALARM_ITEM_GROUP_ID = 3;
    private static final int SHARE_ITEM_GROUP_ID = 4;
    private static final int INFO_ITEM_GROUP_ID = 6;
    private static final int DOWNLOAD_PLAY_NOW_ITEM_GROUP_ID = 11;
    private static final int DOWNLOAD_PLAY_LATER_ITEM_GROUP_ID = 12;
    private static final int DOWNLOAD_CANCEL_ITEM_GROUP_ID = 13;
    private static final int PLAY_ITEM_GROUP_ID = 14;
    private static final int UNPLAY_ITEM_GROUP_ID = 15;
    private static final int PAUSE_ITEM_GROUP_ID = 16;
    private static final int STOP_ITEM_GROUP_ID = 17;
    private static final int UNCACHE_ITEM_GROUP_ID = 18;
    private static final int DELETE_ITEM_GROUP_ID = 19;

    /**
     * Current info-fetch task; it is cleared by showTrackInfo, by a failed asset open and by a
     * cancelled progress dialog, and cancelled in onDestroy.
     */
    TrackInfoTask metadataTask;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. It first publishes a
     * playlist carrying only path, source, modes and owner (no tracks are added here), then sends
     * EXPAND with the array ids, the JSON file name and a save-after-expanding flag. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217123_PlaylistManager.class);

        // Same path as the inline build in onCreate, so an expanded playlist keeps the identity of
        // a directly built one.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217123/playlist_695224_674155_217123";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Published before the service is started so it is in place when the EXPAND intent is
        // handled.
        Audio217123_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids, not strings, and reads the arrays itself.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217123_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217123_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217123_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217123_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217123_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides
        // it.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request,
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always drops a deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that reconciles each playlist item with the cache service. It re-checks
     * completed entries, queues downloads for QUEUED entries when auto download is on, stops
     * PLAYING or STREAMING entries that are not the service's current item, and marks the current
     * item with the service's live state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned before execute; the worker thread reads playlist and service fields through it.
         */
        Audio217123 activity;

        /**
         * Runs on the AsyncTask worker thread; the loop checks isCancelled before each item so
         * onStop can end it early.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Becomes true when any cache entry is modified, which decides whether onPostExecute
            // redraws the list.
            boolean changed = false;
            // With no playlist or no cache service the task does nothing and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, not per item.
                boolean removeUnplayed = CacheSettings.isAutoDelete();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // The first branch also reconciles play states with the service; the else branch
                // at the bottom only re-checks completeness.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean sameAsServicePlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so currentPlaying depends on isSameAs against it.
                    AudioItem currentItem = sameAsServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // count is read once, so the loop visits the items present when it started.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A completed entry is kept only when auto delete is on and its
                                // file exists. Example: with isAutoDelete false, stale stays true
                                // and the entry is marked incomplete.
                                if (cacheItem.complete) {
                                    // stale starts true and only the file-exists check can clear
                                    // it.
                                    boolean stale = true;
                                    if (removeUnplayed) {
                                        if (activity.audioCacheService != null) {
                                            if (fromUri != null && fromUri.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(fromUri);
                                                File f = new File(filePath);
                                                if (f.exists()) {
                                                    stale = false;
                                                }
                                            }
                                        }
                                    }
                                    // Marking incomplete counts as a change so the row is redrawn.
                                    if (stale) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded only with auto download on and only
                                // for downloadable, non-live items; otherwise its state is checked
                                // for play states below.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // An entry left in PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    boolean activeState = state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING;
                                    if (activeState && !(sameAsServicePlaylist && currentPlaying)) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache has an entry for the uri, and it
                            // writes the service's live state onto the current item.
                            if (sameAsServicePlaylist && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the completeness check runs, since no play
                    // state can be compared.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean stale = true;
                                    if (removeUnplayed) {
                                        if (activity.audioCacheService != null) {
                                            if (fromUri != null && fromUri.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(fromUri);
                                                File f = new File(filePath);
                                                if (f.exists()) {
                                                    stale = false;
                                                }
                                            }
                                        }
                                    }
                                    if (stale) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses the raw AsyncTask type.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run or a run with no change leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and later swaps the playlist
     * into it, scrolls to the saved row, and plays track 0 when a refresh is pending and the
     * service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls only replace its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio217123));
            } else {
                PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                if (ad != null) {
                    ad.setPlaylist(playlist);
                }
            }
            // Restores the row saved by savePlaybackState, defaulting to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // The pending refresh is consumed here only when a playlist and a service are both
            // available; otherwise it waits for the service connection.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback is not interrupted when the service is playing, or paused on this same
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Starts playback of one row. It moves this playlist's cursor, hands the playlist to the
     * service without auto start and sends the play action with TRACK_INDEX. Then it refreshes the
     * seek bar, or binds first if the service is not bound.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The cursor moves even when nothing is played afterwards.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; a missing adapter or item ends the call after the
        // cursor move.
        final AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selected != null) {
            if (audioService != null) {
                // The service always receives this playlist, so tapping a row switches playback
                // away from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", position);
                startService(i);

                // Cleared so updateSeekBar reloads the title from the service.
                titleView = null;
                // The play intent doubles as the bind intent when no binding exists, and
                // bindingRequested blocks onStart from binding again.
                if (!audioServiceBound) {
                    bindingRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Publishes this playlist to the manager, then asks it to save under the JSON file name;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.SAVE", null,
                this, Audio217123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217123_playlist.json");
        // Set before startService so the manager finds the playlist when it handles SAVE.
        Audio217123_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist subject to the given maximum age; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.LOAD", null,
                this, Audio217123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217123_playlist.json");
        // Sent as a long, so callers pass milliseconds such as the one-day 86,400,000.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive colour; SHUFFLE only
     * changes the tint to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not reset here, so SHUFFLE keeps whichever icon the button
                // already shows.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the persisted shuffle mode from the shared AudioActivity preferences, defaulting to
     * SEQUENTIAL; the playlist, service and SEQUENTIAL fallbacks run only if the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws if the stored name matches no ShuffleMode constant.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        // The fallbacks are tried in order: this playlist, the service, then SEQUENTIAL.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same scheme as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Prepares a newly loaded playlist for the service. If the service is on an unrelated playlist
     * it is left alone. Otherwise the new playlist's cursor is aligned with the service's current
     * item and it takes the service's player state. The service then switches to the new playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync is called before any comparison of the service's playlist.
                Playlist.sync();
                // Index alignment is skipped when the service's playlist isEqualTo the old one;
                // the state copy and the switch still happen.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service index is -1 or points at an item other than the service's
                    // current item, the current item is searched in the new playlist by item and
                    // then by uri; otherwise the service index is reused.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    int newIndex = -1;
                    // Example: service index 3 holding the current item gives newIndex 3; a
                    // current item moved to row 5 in the new playlist gives 5 through indexOf.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    } else {
                        newIndex = serviceIndex;
                    }
                    // An index of -1 or one out of range leaves the new playlist's cursor
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied so savePlaybackState records the service's state for
                // this playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or passed the checks above; with no
            // playlist the new one is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE, updates the indicator and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled again only when its order differs from this
        // playlist's, or when this screen has no playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // hasSameOrder is tested after this playlist has already been shuffled above.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // Persisted in the shared preferences that getShuffleMode reads, so the choice survives
        // restarts.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, persists it under REPEAT_MODE,
     * updates the indicator and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ONE_TRACK the repeat-one icon active,
     * and ALL_TRACKS the repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so ALL_TRACKS ends up tinted
                // with the active colour.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. Every entry uses the row position as its item id and
     * its action group as group id, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for an invalid row or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only when the row's item exists.
            menu.add(INFO_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires isNonCellular to be true.
        if (ringtoneEnabled && isNonCellular()) {
            menu.add(RINGTONE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SOUND_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row position and the group id selects the
     * action. Ids of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // Position comes from the item id set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm choices first need the write-settings grant,
                // then the storage permission in setRingtoneWithPermission.
                case RINGTONE_ITEM_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Without the grant, the settings round trip runs first and
                        // onActivityResult resumes with the same code and position.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE_ACCESS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_ACCESS, position);
                        }
                    }
                    break;
                case SOUND_ITEM_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_ACCESS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_ACCESS, position);
                        }
                    }
                    break;
                case ALARM_ITEM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_ACCESS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_ACCESS, position);
                        }
                    }
                    break;
                // Share builds the describeItem text for the chosen row and sends it as plain
                // text.
                case SHARE_ITEM_GROUP_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String listeningTo = describeItem(item1);
                                // The NowPlayingText fallback is used only if the describeItem
                                // text is empty.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, nowPlayingMode));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The info choice records the item and shows the progress dialog; onPrepareDialog
                // then starts the fetch.
                case INFO_ITEM_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLive();
                            // Set before showDialog because onPrepareDialog reads it to choose the
                            // fetch.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case PLAY_ITEM_GROUP_ID:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case UNPLAY_ITEM_GROUP_ID:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and uncache act on the service only when the row is the current
                // track of the playlist the service holds.
                case PAUSE_ITEM_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Both tests are needed: same playlist and the row at the current index.
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case STOP_ITEM_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Resets the row's cache progress to 0; for the track now playing, the service
                // also seeks to 0.
                case UNCACHE_ITEM_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean needUpdate = false;
                        // The current track is rewound and its progress reset even without a cache
                        // service; other rows need the cache service to change anything.
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download later and download now differ only in the autoplay flag. They use the
                // bound cache service when available and otherwise start it with a DOWNLOAD intent
                // carrying the uri.
                case DOWNLOAD_PLAY_LATER_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                i.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                // Only the play-now path runs the analytics helpers.
                case DOWNLOAD_PLAY_NOW_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                i.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case DOWNLOAD_CANCEL_ITEM_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case DELETE_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item1.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);

            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the options menu. Share is forced into the action bar with its icon, or removed.
     * The refresh item is kept and a deferred progress request replayed when needRefreshAction is
     * set; otherwise it is removed and refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // shareInActionBar is true, so the share item is shown as an action.
        if (shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be assigned before showRefreshAction is replayed, or the request
        // would only be deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the flag false.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu m;
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            m = mi.getSubMenu();
            if (m != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem mi2 = m.findItem( (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            m = mi.getSubMenu();
            if (m != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi2 = m.findItem(repeatItemId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option items. Shuffle entries leave handled false, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then starts an expansion that shows
            // progress until it finishes.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Builds share text from the best source available: the service's now-playing text
                // and remote uri when prepared, else the description of this playlist's current
                // item, else the NowPlayingText fallback.
                String listeningTo = "";
                // A now-playing text equal to no_track is skipped, so the share text never reads
                // "listening to" followed by the no-track message.
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, s);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    listeningTo = describeItem(current);
                }
                // An empty result takes the NowPlayingText fallback, so the share intent always
                // has some text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            NowPlayingText.getText(this, nowPlayingMode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // handled is left false here, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, including repeat choices made with no playlist, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Supplies the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the write-settings round trip is handled; the grant is judged by canWriteSettings,
        // not by resultCode.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // permission to change settings was granted; continue the pending ringtone request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues with the storage-permission step for the request remembered
                        // before the settings screen opened.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // no permission to configure ringtone
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage-permission request: when granted, the matching ringtone type is set for
     * the pending row, while a denial or an empty result does nothing. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_ACCESS:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_ACCESS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_ACCESS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
