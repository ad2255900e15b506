/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads for the same tracks. onStart
 * binds both services and registers the broadcast receivers, and onStop unbinds and unregisters
 * them, so service fields are only dependable between those two calls. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio217116_PlaylistManager, which reports through PlaylistManagerReceiver and hands the result
 * over in its static current-playlist slot. Playback broadcasts from the service update the seek
 * bar, time labels, title and play/pause buttons. Context menu choices fetch track info into
 * dialogs, set ringtones after permission steps, share text or act on the cache, and shuffle and
 * repeat modes persist in shared preferences and are mirrored into the activity and service
 * playlists.
 */
package com.mivorio.dev674155.app695224;

import android.Manifest.permission;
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

import com.mivorio.dev674155.app695224.AudioService.PlaybackState;
import com.mivorio.dev674155.app695224.CacheItem.CacheState;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row.
 */
public class Audio217116 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu picks it up and calls showRefreshAction once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance, so
     * index changes made by either side are then seen by both.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Started once per cache-service connection and cancelled in onStop, so a background pass
     * never outlives the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Passed to NowPlayingText.getText when share text has to fall back; -1 is the value used
     * here.
     */
    int fallbackStringId = -1;
    /**
     * Together with pendingPosition, this holds a context-menu request (1 ringtone, 2
     * notification, 3 alarm) while permission dialogs or the settings screen are open. -1 in both
     * means nothing is pending, and every outcome path resets them to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting tints only; applyTheme in onCreate overwrites both from the theme or the toolbar
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private int displayRotation = -1;
    /**
     * Set from the return value of bindService in onStart and again in the connection callback,
     * then cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, the service connection or refreshAdapter starts track
     * 0 and then clears it, so the autoplay happens once.
     */
    private boolean refreshOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu leaves
     * them out unless these flags are set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Toggled on each blink tick so that the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;
    /**
     * serviceBound is true only while the player connection is live. bindRequested stops onStart
     * and playTrackAt from issuing a second bindService before the first callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;



    /**
     * Static, so every instance of this activity shares one checker for the parent-reachability
     * test.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track-info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();


    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev674155.app695224.R.string.Audio217116_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch colour, and then only the text colour is applied. The
     * music_controls bar is recoloured only if it has already been inflated.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout)findViewById(com.mivorio.dev674155.app695224.R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,"material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev674155.app695224.R.array.activity_000_classes);
    }

    /**
     * Always yields "audio_event", because the literal is lower-cased before the suffix is added.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the activity playlist with the service playlist as soon as the player service
     * binds, then refreshes the controls and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose service reference still holds an
            // AudioService; any other binder would fail the cast.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updatePlaybackControls();
            // If playback is already paused when the activity reconnects, the time label resumes
            // blinking as it does for a Paused broadcast.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // If the service has no tracks, it takes this playlist. If it holds an equivalent
            // playlist, the activity adopts the service instance and the adapter is pointed at it.
            // If it plays a different playlist, it is left alone.
            if (null != playlist && null != audioService) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                // Autoplay of the first track runs here only when refreshOnStart was set before
                // the service bound, and the flag is cleared so it fires once.
                if (refreshOnStart) {
                    playTrackAt(0);
                    refreshOnStart = false;
                }
            }

            // Indicators are redrawn after binding because the mode loaders can fall back to the
            // service's modes when preferences are unavailable.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * On binding, the cache service is asked to load this activity's cache file, and then a
     * CacheSyncTask compares cache state with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio217116_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every field through
            // it.
            cacheSyncTask.owner = Audio217116.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is not cleared here, so CacheSyncTask and the menu actions can
            // still see the old reference after a disconnect.
            cacheLoader = null;
        }
    };

    /**
     * Saved and restored so that, after recreation, dialog 2 is filled again from the trackInfo
     * strings below.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and re-applied
     * when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is parcelled into saved
     * state, and its presence makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in hasChangedHtml; a match skips the metadata fetch.
     * Volatile, so a write made from a task callback is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Blinks the current-time label while paused. It is started on Paused and stopped on Playing,
     * Preparing and Stopped, where the label is forced visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (null != currentTimeView) {
                // With blinkVisible true, a tick shows the label and flips the flag to false, so
                // the next tick hides it.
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
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00 rather
                    // than a formatted value.
                    if (-1 != pos) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                }
            }
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service
     * holds this activity's playlist, so broadcasts about another playlist never touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlaying()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for an unknown name or a null.
                    switch (PlaybackState.valueOf(stateText)) {
                        case Playing:
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        case Preparing:
                            // While preparing, the title comes from the service, the pause button
                            // shows, and the seek bar and time label go back to zero for the new
                            // track.
                            if (audioService != null) setTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(com.mivorio.dev674155.app695224.R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it already shows the "no track" text
                            if (statusText == null || statusText.equals(getString(com.mivorio.dev674155.app695224.R.string.no_track))) {
                                break;
                            }

                            setTitle("");

                            break;
                        default:
                            break;
                    }

                    // Rows are refreshed after every state change so each row can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // The service sends the new position in milliseconds form accepted by
                        // TimeFormatter; a missing extra moves the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. When the service has stopped and
                    // the title shows anything other than no_track, the title is blanked instead,
                    // which matches the Stopped branch.
                    if (text == null || text.length() == 0) {
                        text = getString(com.mivorio.dev674155.app695224.R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev674155.app695224.R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTitle(text);
                } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    // Errors replace the title only when a message is supplied.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles results from Audio217116_PlaylistManager. The loaded or expanded playlist is read
     * from the manager's static slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or holds one the same as ours.
                boolean foundServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist intentPlaylist = Audio217116_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    // Modes stored in preferences override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Updates the service's copy first, keeping its current track, and then the
                    // adapter and indicators are redrawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter(); 
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist(); 
                    if (foundServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isServicePlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but with no save here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean foundServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist intentPlaylist = Audio217116_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter(); 
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (foundServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Clears the refresh progress whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text is not changed. The
                // extra must name a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only a failed expansion ends the refresh progress; other error statuses
                        // are ignored here.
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
     * Registered for the two SetRingtoneService result actions in onStart and unregistered in
     * onStop; neither branch acts on the broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }



    /**
     * Compares cache-service state with the playlist off the UI thread and reports whether any
     * change was made. It reads owner's fields directly, so owner must be set and the services
     * bound when it starts.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio217116 owner;
        
        protected Object doInBackground(Object params[]) {
            boolean needUpdate = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean playlistMatchesService = false;
                // These two cache settings decide whether complete flags survive and whether
                // queued downloads resume.
                boolean deleteOldDownloads = CacheSettings.isAutoDelete();
                boolean downloadQueue = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    // The service's current item counts only when the service holds this same
                    // playlist; otherwise AudioItem.empty() stands in for it.
                    playlistMatchesService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem serviceItem = playlistMatchesService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long scan early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        boolean isServiceItem = item.isSameAs(serviceItem);
                        // Make sure this file is no longer marked as complete if it really doesn't exist any more
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.complete) {
                                // The complete flag survives only when auto-delete is on and the
                                // cached file still exists. With auto-delete off, the flag is
                                // cleared even if the file is on disk.
                                if (!deleteOldDownloads || !owner.cachedFileExists(uri)) {
                                    owner.cacheService.setComplete(uri, false);
                                    needUpdate = true;
                                }
                            }
                            CacheState state = cacheItem.state;
                            // Queued items restart only when auto-download is on and the item is
                            // downloadable and not live; the two false flags are passed to
                            // download as they stand.
                            if (downloadQueue && state == CacheState.QUEUED) {
                                // Resume queued downloads
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    owner.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheState.PLAYING ||
                                    state == CacheState.STREAMING) {
                                // Make sure no obsolete media are marked as playing or streaming
                                if (!playlistMatchesService || !isServiceItem) {
                                    owner.cacheService.setStatus(uri, CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // Make sure that if the service item is currently playing or is
                        // paused this is shown in the UI.
                        if (playlistMatchesService && isServiceItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheState.STREAMING);
                                    needUpdate = true;
                                } else {
                                    owner.cacheService.setStatus(uri, CacheState.PLAYING);
                                    needUpdate = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no player service bound, only the complete flags are checked, because
                    // no item can be known to be playing.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        // Make sure this file is no longer marked as complete if it really doesn't exist any more
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.complete) {
                                if (!deleteOldDownloads || !owner.cachedFileExists(uri)) {
                                    owner.cacheService.setComplete(uri, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService svc = owner.cacheService;
                }
            }
            // Returns false when the playlist or cache service is missing, which leaves the list
            // untouched.
            return needUpdate;
        }

        /**
         * The adapter is refreshed only when the scan reported a change and the task was not
         * cancelled in the meantime.
         */
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean)result;

            if (!isCancelled()) {
                if (null != b && b.booleanValue()) {
                    if (null != owner.recyclerView) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected void onCancelled() {
        }
    }

    /**
     * False for a missing cache service or a null or empty uri; otherwise the service's file path
     * for the uri is checked on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            eventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.mivorio.dev674155.app695224.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev674155.app695224.R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, because setRingtoneFromItem refuses
                // ringtones on devices without a phone.
                if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, com.mivorio.dev674155.app695224.R.string.audio_context_menu_ringtone);
                if (notificationAllowed) menu.add(2, position, 0, com.mivorio.dev674155.app695224.R.string.audio_context_menu_notification_sound);
                if (alarmAllowed) menu.add(3, position, 0, com.mivorio.dev674155.app695224.R.string.audio_context_menu_alarm_sound);
                if (shareAllowed) menu.add(4, position, 0, com.mivorio.dev674155.app695224.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, using the item id as the playlist position. An item id of -1 is not
     * a row action and goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm requests first pass the write-settings check and
            // then the storage permission check. Each path records the request in pendingType and
            // pendingPosition so it can resume after the user answers.
            case 1: if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
                    break;
            case 2: if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
                    break;
            case 3: if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
                    break;
            case 4: if (shareAllowed) {
                Intent intent = null;
                if (null != playlist) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The share text describes the selected row, not the track that is
                        // playing; failure to resolve the item shows a toast instead of sharing.
                        String nowPlaying = describeTrack(selectedItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(com.mivorio.dev674155.app695224.R.string.listening_to, NowPlayingText.getText(this, fallbackStringId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
                    break;
            case 6: if (null != playlist) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    // The item is stored before showDialog(3), because onPrepareDialog for the
                    // progress dialog starts the info fetch from pendingTrackItem.
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
                    break;
            // Download with autoplay: the bound cache service is used directly when available, and
            // otherwise the same request is sent to AudioCacheService as a DOWNLOAD intent.
            case 11:if (null != playlist) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            }
                    break;
            // Same as group 11 but with autoplay false.
            case 12:if (null != playlist) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri, false, false);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
                    break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:if (null != playlist && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
                    break;
            case 14:{
                        playTrackAt(position);
                        eventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
            case 15:{
                        playTrackAt(position);
                        eventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; other rows are ignored.
            case 16:if (audioService != null && null != playlist) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
                    break;
            case 17:if (audioService != null && null != playlist) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
                    break;
            case 18:if (audioService != null && null != playlist) {
                boolean update = false;
                // Restarting the current track seeks the player to 0. For any other row, only the
                // cached progress is reset, and the rows are refreshed when something changed.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    update = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }
                }

                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
                    break;
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:if (null != playlist) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
            }
                    break;


            // Unknown groups are passed to the superclass, whose answer becomes the return value.
            default:handled = super.onContextItemSelected(item);
                    break;
        }

        return handled;
    }

    /**
     * Marks the instance as being retained across a configuration change; onPause clears the flag
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev674155.app695224.R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(com.mivorio.dev674155.app695224.R.string.Audio217116_activity_title);

        // Inflates the music controls into the stub. An inflation that returns nothing hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev674155.app695224.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev674155.app695224.R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; each found control sends clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.prev);
        if (null != button) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.next);
        if (null != button) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_shuffle);
        if (null != button) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_repeat);
        if (null != button) button.setOnClickListener(this);

        this.recyclerView = (RecyclerView)findViewById(com.mivorio.dev674155.app695224.R.id.recycler);
        // The layout manager is kept in a field because refreshAdapter scrolls with it and
        // savePlaybackState reads the first visible row.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        boolean refreshingInfo = false;
        // Restores the track-info dialog state, title, refresh flags and expandability using the
        // same keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
                refreshingInfo = true;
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
                setTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Autoplay on start is off for every creation; later code only acts on it if something
        // sets it to true.
        refreshOnStart = false;

        // If the manager is idle, an expandable playlist is loaded, accepting a stored copy up to
        // 24 * 60 * 60 * 1000 = 86,400,000 ms old, or any age 0 copy when a track-info dialog is
        // being restored. A non-expandable playlist is built right away from the resource arrays.
        if (!Audio217116_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev674155.app695224.R.array.Audio217116_track_types, com.mivorio.dev674155.app695224.R.array.Audio217116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || refreshingInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Builds the playlist in place from the track file, title, description and type
                // arrays, applying the stored modes and recording this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217116/playlist_695224_674155_217116";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, com.mivorio.dev674155.app695224.R.array.Audio217116_track_files, com.mivorio.dev674155.app695224.R.array.Audio217116_track_titles, com.mivorio.dev674155.app695224.R.array.Audio217116_track_descriptions, com.mivorio.dev674155.app695224.R.array.Audio217116_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // While the manager is still busy, only a fresh launch recomputes expandability; a
            // recreated activity keeps the restored flags. Progress is shown if an expansion is
            // running, and its result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev674155.app695224.R.array.Audio217116_track_types, com.mivorio.dev674155.app695224.R.array.Audio217116_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio217116_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(com.mivorio.dev674155.app695224.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive colours from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(com.mivorio.dev674155.app695224.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(com.mivorio.dev674155.app695224.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next showDialog(3) builds a fresh one; with no task running, cancelling
                // leaves the state as it was.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set. Each section of heading, divider line
                // and text is shown when its string is non-empty and hidden entirely otherwise.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView view;
                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            // An empty title still shows the track_has_no_title text instead of
                            // hiding the title.
                            view.setText(getString(com.mivorio.dev674155.app695224.R.string.track_has_no_title));
                        }
                    }
                    View v1;
                    v1 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.artist_heading);
                    View v2;
                    v2 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.artist_line);

                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (null != v1) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != v1) {
                            v1.setVisibility(View.GONE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.album_heading);
                    v2 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.album_line);

                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (null != v1) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != v1) {
                            v1.setVisibility(View.GONE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.year_heading);
                    v2 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.year_line);

                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (null != v1) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != v1) {
                            v1.setVisibility(View.GONE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (null != v1) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != v1) {
                            v1.setVisibility(View.GONE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.description_heading);
                    v2 = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.description_line);

                    view = (TextView)trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (null != v1) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The restore scroll is posted so it runs after the new description
                            // has been laid out; scrolling earlier could be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != v1) {
                            v1.setVisibility(View.GONE);
                        }
                        if (null != v2) {
                            v2.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the info fetch for pendingTrackItem. Live items use MetadataTask, asset items
            // read through an asset file descriptor, and other items use RemoteInfoTask. Each ends
            // in showTrackInfo or the error runnable.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (null != item) {
                    if (item.type.isLive()) {
                        // A live item whose uri equals lastBadHtml skips the network fetch and
                        // shows the dialog with ShoutcastInfo.empty().
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask.TrackCallback host = new MetadataTask.TrackCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // A missing result still opens the dialog.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A page that is not a status page (-1, -3) records the
                                    // returned html in lastBadHtml.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(host);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-live results go through Audio217116TrackInfoCallback, which holds
                        // this activity and the item.
                        TrackInfoListener host = new Audio217116TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(host);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty; for example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3", while a null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the
                                // dialog still opens, with null info, through a posted
                                // showTrackInfo.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) { 
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(host);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (null != handler) {
                    // With no pending item, for example after the fetch was cancelled, an error
                    // runnable is posted instead of a fetch.
                    handler.post(new Audio217116TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }


    /**
     * Fills the dialog fields for a track. Artist, album and year are always cleared, so those
     * sections hide, and the description comes from the item.
     */
    private void describeTrackInfoInline(AudioItem item, ShoutcastInfo info) {
        String newline = System.getProperty("line.separator");
        // info is compared by reference with ShoutcastInfo.empty(). A non-empty song title is
        // appended below the item title after a blank line, and the status block lists online
        // state, listeners, peak, maximum and bitrate on separate lines.
        if (null != info && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.online != 0 ? getString(com.mivorio.dev674155.app695224.R.string.metadata_status_online) : getString(com.mivorio.dev674155.app695224.R.string.metadata_status_offline)) + newline +
                    getString(com.mivorio.dev674155.app695224.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(com.mivorio.dev674155.app695224.R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(com.mivorio.dev674155.app695224.R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(com.mivorio.dev674155.app695224.R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands result to the service while keeping the service's current track and player state. The
     * early return leaves the service alone when it plays a playlist that is neither equal to the
     * activity's nor the same as result.
     */
    private void syncServicePlaylist(Playlist result) {
        if (audioService != null && result != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.sync();
                // In both receiver callers, playlist has just been set to result, so this compares
                // the service playlist with the new one.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(result)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the service's
                    // current item. Otherwise the current item is looked up in result, first by
                    // equality and then by uri, and an index of -1 leaves result's index as it is.
                    int pos = svcPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        pos = item != null ? result.indexOf(item) : -1;
                        if (pos == -1 && item != null) {
                            pos = result.indexOfUri(item.uri);
                        }
                    }
                    if (result.isValidIndex(pos)) {
                        result.setCurrentIndex(pos);
                    }
                }
                // Copying the state lets rows and savePlaybackState reflect what the service is
                // doing.
                result.playerState = audioService.getState();
            }

            // Reached both after syncing and when the service had no playlist at all.
            audioService.setPlaylist(result);
            audioService.startPosition = 0;
        }
    }

    /**
     * Records the text before touching the view, so saved state and the no_track checks see it
     * even when the title view is not yet inflated.
     */
    private void setTitle(String text) {
        statusText = text;
        // titleView is nulled in onStop and playTrackAt, forcing a fresh lookup.
        // updatePlaybackControls uses a null titleView as its cue to pull the now-playing text
        // from the service.
        if (titleView == null) titleView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The track is read from the adapter rather than the playlist, so nothing plays without an
     * adapter or a bound service. The index is sent as TRACK_INDEX with the service's play action.
     */
    private void playTrackAt(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes the next updatePlaybackControls set the title
                // from the new track's now-playing text.
                titleView = null;
                // If the connection is not live yet, the same play intent is used to bind;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev674155.app695224.R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev674155.app695224.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev674155.app695224.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev674155.app695224.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev674155.app695224.R.id.refresh);
            // A progress request made before the menu existed is carried out now that the refresh
            // item is available.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev674155.app695224.R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching each stored mode; any shuffle mode other than SEQUENTIAL
        // checks the "on" item, and an unlisted repeat mode checks "off".
        MenuItem root = menu.findItem(com.mivorio.dev674155.app695224.R.id.shuffle_mode);
        if (root != null) {
            SubMenu submenu = root.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev674155.app695224.R.id.shuffle_mode_off : com.mivorio.dev674155.app695224.R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        root = menu.findItem(com.mivorio.dev674155.app695224.R.id.repeat_mode);
        if (root != null) {
            SubMenu submenu = root.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch(repeatMode) {
                    default:
                    case OFF:
                        id = com.mivorio.dev674155.app695224.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = com.mivorio.dev674155.app695224.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = com.mivorio.dev674155.app695224.R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.mivorio.dev674155.app695224.R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev674155.app695224.R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode is changed.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev674155.app695224.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev674155.app695224.R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item falls through to the
                // superclass.
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.mivorio.dev674155.app695224.R.id.repeat_mode_single:
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.mivorio.dev674155.app695224.R.id.repeat_mode_all:
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.mivorio.dev674155.app695224.R.id.stop:
                handled = true;
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case com.mivorio.dev674155.app695224.R.id.share:
                handled = true;
                String nowPlaying = "";
                // The share text prefers the service's now-playing text when a track is prepared,
                // then the playlist's current item, and finally the generic listening_to text.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = getNowPlayingTextFromItems(audioService.getNowPlayingText(), audioService.getCurrentItem());
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev674155.app695224.R.string.listening_to, NowPlayingText.getText(this, fallbackStringId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case com.mivorio.dev674155.app695224.R.id.refresh:
                handled = true;
                // The list position and player state are saved before the playlist is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved under "listIndex", 0 when nothing is stored.
     */
    private void refreshAdapter() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev674155.app695224.R.layout.audio_list_row_audio217116));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                int scrollToIndex = prefs.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(scrollToIndex);
                }
            }

            // One-time autoplay of track 0 happens when the service is stopped, or paused on a
            // different playlist; a pause on this playlist is left for the user to resume.
            if (refreshOnStart && null != playlist && null != audioService) {
                boolean useCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !useCurrent)) {
                    playTrackAt(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null is treated as unchanged.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds share text from an item, for example title "Song" with artist "A" and album "B" gives
     * "Song (A, B)". Without a title, the uri is used, and a remote item with a title gets its uri
     * appended after a space. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            boolean gotTitle = false;
            if (null != item.title && item.title.length() > 0) {
                gotTitle = true;
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotArtist || gotAlbum || gotYear) {
                    String suffix = "";
                    suffix = text + " (";
                    if (gotArtist) {
                        suffix += artist;
                        if (gotAlbum) suffix += ", " + album;
                        if (gotYear) suffix += ", " + year;
                    } else if (gotAlbum) {
                        suffix += album;
                        if (gotYear) suffix += ", " + year;
                    } else if (gotYear) {
                        suffix += year;
                    }
                    suffix += ")";
                    text = suffix;
                }
            }
            if (!gotTitle) {
                if (null != item.uri && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(com.mivorio.dev674155.app695224.R.string.listening_to, text);
    }

    /**
     * Wraps the service message in listening_to unless it is empty or the no_track text, then
     * appends the uri of a remote item. It can return an empty string, which callers replace with
     * a fallback.
     */
    private String getNowPlayingTextFromItems(String optMessage, AudioItem selected) {
        String text = "";

        if (null != optMessage && optMessage.length() > 0
                && !optMessage.equals(getString(com.mivorio.dev674155.app695224.R.string.no_track))) {
            text = getString(com.mivorio.dev674155.app695224.R.string.listening_to, optMessage);
        }
        if (selected != null && selected.isRemote()) {
            if (text.length() > 0) {
                text += " ";
            }
            text += selected.uri;
        }

        return text;
    }

    /**
     * Means the service holds this activity's playlist, not that audio is sounding; a paused or
     * stopped service still counts.
     */
    private boolean isServicePlaying() {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when none), the playlist's player state name and
     * current index; commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (null != pendingTrackItem) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev674155.app695224.R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere is seen.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; onServiceConnected
            // completes the setup asynchronously.
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Called before the service has bound, this disables the seek bar; the connection callback
        // calls it again with the service.
        updatePlaybackControls();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio217116_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // bindRequested is cleared with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // These views are looked up again after restart, because the controls may have been
        // replaced in the meantime.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch; audioService is nulled here rather than in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The request code is the pending type (1 ringtone, 2 notification, 3 alarm), and the row
     * comes from pendingPosition. The pending pair is cleared after every result, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217116_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
     * pending request continues to the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shows refresh progress as the menu item's action view. Without the item, the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * maxAge is in milliseconds and limits how old a stored playlist may be. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.LOAD", null, this, Audio217116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217116_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with a playlist built from path, modes and owner,
     * without addTracks, and sends the resource array ids so the manager expands and then saves
     * it. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio217116_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217116/playlist_695224_674155_217116";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio217116_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev674155.app695224.R.array.Audio217116_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev674155.app695224.R.array.Audio217116_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev674155.app695224.R.array.Audio217116_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev674155.app695224.R.array.Audio217116_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217116_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it must be
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.SAVE", null, this, Audio217116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217116_playlist.json");
        Audio217116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. valueOf throws if a stored name is not a
     * constant, and the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as loadShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, persists it under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK uses the repeat-one icon
     * in the accent colour, and ALL_TRACKS uses the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev674155.app695224.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev674155.app695224.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev674155.app695224.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev674155.app695224.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the activity playlist when shuffle is turned on. The service playlist is reshuffled
     * only if its order differs from the activity playlist's; switching to SEQUENTIAL just sets
     * the mode, leaving the order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (null != svcPlaylist) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable; SEQUENTIAL also resets the icon to the plain
     * shuffle image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev674155.app695224.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the request, then either asks for storage permission, after a rationale dialog if
     * the platform wants one, or, when it is already granted, sets the sound at once and clears
     * the pending pair.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        pendingType = requestType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(com.mivorio.dev674155.app695224.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // Uses the stored pendingType as the request code so
                                            // onRequestPermissionsResult can pick the sound type.
                                            ActivityCompat.requestPermissions(Audio217116.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        }
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            pendingType = -1;
                                            pendingPosition = -1;
                                        }
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // requestType doubles as the permission request code, matching cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
     * ringtones also need telephony; the actual work is handed to SetRingtoneService with the
     * item, folder and type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem ringtoneItem = null;
            if (null != playlist) {
                if (playlist.isValidIndex(position)) {
                    ringtoneItem = playlist.getItem(position);
                }
                if (null != ringtoneItem) {
                    if (ringtoneItem.type.isLive()) {
                        Toast.makeText(this, getString(com.mivorio.dev674155.app695224.R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev674155.app695224.R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value.
     */
    private String ringtoneTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.mivorio.dev674155.app695224.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.mivorio.dev674155.app695224.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(com.mivorio.dev674155.app695224.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Below API 23 no runtime grant exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package; the result comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showChoiceDialog(getString(com.mivorio.dev674155.app695224.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                                    startActivityForResult(intent, 50);
                                }
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the fetch state right away, then posts the UI steps so callers on any thread can use
     * it: close progress dialog 3, fill the fields, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    describeTrackInfoInline(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener1, DialogInterface.OnCancelListener listener2) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener1)
                .setNegativeButton(android.R.string.cancel, listener1)
                .setOnCancelListener(listener2)
                .create()
                .show();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == com.mivorio.dev674155.app695224.R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev674155.app695224.R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev674155.app695224.R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev674155.app695224.R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the playlist cursor moves and the rows are redrawn.
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev674155.app695224.R.id.next) {
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev674155.app695224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev674155.app695224.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored mode turns
                // it off.
                Playlist.ShuffleMode mode = loadShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.mivorio.dev674155.app695224.R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.mivorio.dev674155.app695224.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == com.mivorio.dev674155.app695224.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(com.mivorio.dev674155.app695224.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(com.mivorio.dev674155.app695224.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(com.mivorio.dev674155.app695224.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only when
     * the service holds this playlist; its max is the track duration and the progress poller
     * starts while playing.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar)findViewById(com.mivorio.dev674155.app695224.R.id.seekbar);
        if (seekBar != null) {
            if (null != audioService && isServicePlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, after onStop or playTrackAt, means the title should be
                    // refreshed from the service.
                    if (titleView == null) setTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, so the total shows 0:00.
                    if (-1 != duration) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only when the service holds this playlist;
                        // programmatic setProgress calls from the poller and broadcasts are
                        // ignored.
                        if (fromTouch && null != audioService) {
                            if (isServicePlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A textColor of -1 derives the accent from the toolbar theme's text colour. The secondary
     * colour is then derived from the accent, and both tint the controls, with the secondary used
     * on the shuffle and repeat indicators.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev674155.app695224.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev674155.app695224.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, toolbarTheme), accentColor);
        }

        ImageView view;
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.play);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.pause);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView;
        txtView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.track_title);
        if (null != txtView) {
            txtView.setTextColor(accentColor);
        }
        txtView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.time_current);
        if (null != txtView) {
            txtView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.prev);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.next);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_shuffle);
        if (null != view) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(com.mivorio.dev674155.app695224.R.id.indicator_repeat);
        if (null != view) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView)findViewById(com.mivorio.dev674155.app695224.R.id.time_total);
        if (null != txtView) {
            txtView.setTextColor(accentColor);
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only when playback is active on
     * this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev674155.app695224.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

}
