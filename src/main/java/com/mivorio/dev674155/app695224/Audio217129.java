/*
 * Drives a music-player screen that lists a playlist built from resource arrays in a RecyclerView
 * and controls playback through a bound AudioService. onStart binds the audio and cache services
 * and registers three broadcast receivers, and onStop saves state, unbinds and unregisters them,
 * so service calls are guarded by null checks and bound flags. The playlist is either built here
 * from resources in onCreate or, when expandable, requested from Audio217129_PlaylistManager,
 * whose broadcast reply is synced with whatever list the service already holds. Shuffle and repeat
 * modes live in shared preferences and are copied into the playlist, the service and the control
 * icons on each change. Row context menus lead to a track info dialog, ringtone assignment behind
 * two permission steps, sharing, and cache downloads.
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
import android.graphics.Color;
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
 * Audio217129 activity
 */
public class Audio217129 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercased and suffixed by getEventName, so the resulting event name is "audio_event".
     */
    private static final String EVENT_PREFIX = "Audio";
    /**
     * Name of the shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; the list
     * scroll position and player state go to the separate getPreferences(MODE_PRIVATE) file
     * instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
    /**
     * Set as the expander path in both onCreate and expandPlaylist, so a playlist built here from
     * resources and one built by the playlist manager carry the same path.
     */
    private static final String PLAYLIST_KEY = "Audio217129/playlist_695224_674155_217129";
    /**
     * File name sent with every load, save and expand request to the playlist manager; the three
     * must agree for a saved playlist to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio217129_playlist.json";
    /**
     * Type codes sent to SetRingtoneService and mapped to labels by getRingtoneTypeName. They
     * differ from the REQUEST_* codes: REQUEST_ALARM is 3 while the alarm type is 4, so
     * requestStoragePermission and onRequestPermissionsResult translate one into the other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * File name handed to the cache service's requestLoad as soon as that service connects, just
     * before the cache status scan starts.
     */
    private static final String TRACK_POSITION_FILENAME = "Audio217129_cache.dat";
    /**
     * Shown as the title after playback stops, unless the title already holds the no-track string,
     * which is then kept.
     */
    private static final String NOTHING_PLAYING_STATUS = "";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed to loadPlaylist from onCreate and
     * onRestart; onCreate passes 0 instead while a track info dialog is open or being restored.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside 1..3 so it cannot be mistaken for a storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the storage permission
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These values serve twice: as the type argument of requestStoragePermission and as the
     * permission request code, so onRequestPermissionsResult can tell from the code alone which
     * sound to set.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Group ids for context menu items. onCreateItemContextMenu adds items with the action as
     * group id and the track position as item id, and onContextItemSelected switches on the group
     * and reads the position back from the item id.
     */
    private final static int CONTEXT_MENU_RING = 1;
    private final static int CONTEXT_MENU_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_ALARM = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_STREAMING = 11;
    private final static int CONTEXT_MENU_DOWNLOADING = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_PLAY_NEXT = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_RESET_PROGRESS = 18;
    private final static int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Action of the intent that binds the audio service in onStart.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev674155.app695224.audio.action.START";
    /**
     * Broadcast actions from the audio service, filtered in onStart and handled by
     * AudioServiceReceiver; EXTRA_STATE carries a PlaybackState name and EXTRA_SEEK_POSITION a
     * position in the same units as the seek bar's max, which is set from getDuration.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOWPLAYING_TEXT =
            "com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev674155.app695224.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev674155.app695224.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev674155.app695224.extra.SEEK_POSITION";
    private static final String EXTRA_NOWPLAYING_TEXT = "com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev674155.app695224.extra.TRACK_INDEX";

    /**
     * Broadcasts and extras of SetRingtoneService; setAsRingtone fills the three extras and
     * SetRingtoneReceiver is registered for the two broadcasts.
     */
    private static final String RINGTONE_BROADCAST_SET =
            "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM =
            "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER =
            "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE =
            "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Requests to Audio217129_PlaylistManager and its reply broadcasts. PlaylistManagerReceiver
     * answers NOT_LOADED by starting an EXPAND, so a missing saved playlist is rebuilt from
     * resources.
     */
    private static final String PLAYLIST_ACTION_LOAD =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_BROADCAST_LOADED =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR =
            "com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.ERROR";
    /**
     * The *_RES_ID extras carry R.array resource ids, not the arrays themselves, so the manager
     * reads the track lists from resources on its side.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";

    /**
     * Actions for the cache service, used by the context menu when no bound AudioCacheService is
     * at hand; EXTRA_AUTOPLAY is true for the streaming entry and false for a plain download.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev674155.app695224.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev674155.app695224.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev674155.app695224.extra.AUTOPLAY";

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Also returned as the activity type by getActivityTypeForAnalytics.
     */
    static final String LOG_TAG = "Audio";

    /**
     * Managed dialog ids passed to showDialog and removeDialog, built in onCreateDialog and filled
     * in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; renaming one on only
     * one side loses that value after recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Starts at -1 and is passed to NowPlayingText.getText when a share text needs its generic
     * fallback.
     */
    int themeColorIndex = -1;

    private int toolbarColor;

    /**
     * Hold a ringtone request across the rationale dialog, the system write-settings screen and
     * the permission callback; -1 means nothing is pending, and deny, cancel and grant paths reset
     * both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF; clearing bit 29 gives 0xDFFFFFFF, white with alpha 223 of 255.
     * applyThemeColors replaces both values with theme colors at the end of onCreate.
     */
    private int activeIconColor = Color.WHITE & ~0x20000000;
    private int inactiveIconColor = Color.WHITE & ~0x20000000;

    /**
     * Compared with a live item's uri by hasNewHtml: when they match, the track info dialog shows
     * empty stream metadata instead of fetching it. Saved and restored through the bundle;
     * volatile makes writes from other threads visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private Audio217129.CacheStatusTask cacheStatusTask;
    /**
     * Holds the visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * True when the resource track lists need background expansion; then onStop saves the
     * playlist, onRestart reloads or re-expands it, and onCreate asks for the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist view refresh starts track 0 and clears the
     * flag; onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is being retained for a configuration change and cleared in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * The refresh menu item whose action view is expanded while the manager works; null before the
     * menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it; it is also saved in the bundle.
     */
    private boolean progressOnRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    // Service state
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, which stops onStart from binding a second time while a
     * bind is already in flight.
     */
    private boolean serviceBindPending = false;
    /**
     * Gates for the context menu entries: ringtone, notification, alarm and share items are added
     * and acted on only when the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info state: the strings are filled by showTrackInfo, shown by onPrepareDialog and
     * saved in the bundle so the dialog can be rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; set before showDialog(DIALOG_TRACK_INFO_PROGRESS),
     * read in onPrepareDialog, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirrors the text last passed to setTrackTitle, so it survives recreation and can be compared
     * with the no-track string.
     */
    private String statusText;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * The list shown by this screen. It may be replaced by the service's own instance on connect
     * or by the manager's result, so references kept to an older list go stale.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Bound cache service and its flag; cacheServiceBound is set from bindService's return value
     * in onStart, so it can be true while audioCacheService is still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheLoader;

    // Interface to audio playback service for this list
    private AudioService audioService;

    /**
     * Created during construction on the main thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the audio service. On connect it decides which playlist object both sides
     * share: ours is given to a service with none, or swapped for the service's when both describe
     * the same list; a service holding a different non-empty list keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {
            // The binder exposes the service through its service field; the cast needs the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The service is ready: update the title and track position.
            refreshPlaybackControls();

            // A paused service shows the blinking time at once, without waiting for a state
            // broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it gets ours, with startPosition 0
                // and no pending start.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // Start at position 0 and wait for an explicit play, so handing over the list
                    // does not start audio.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(oldPlaylist)) {
                    // Replace our list with the one already loaded into the service so that
                    // we have a reference to the one that is actually playing
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // A play requested before the service was ready is carried out here, once.
                if (refreshPending) {
                    // Play the first track
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are redrawn from the stored preferences, not from the modes in the service's
            // list.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The track-position cache file is requested first; then a background scan reconciles
            // the cache entries with this playlist.
            audioCacheService.requestLoad(TRACK_POSITION_FILENAME);
            // The scan runs on a worker thread and redraws the rows afterwards if it changed any
            // cache state.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is kept; only the flag and cacheLoader are reset.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Records the request, then checks the storage permission. If granted, the sound is set at
     * once and the pending values cleared; otherwise the system request is made, preceded by a
     * confirmation dialog when the platform asks for a rationale, and the answer arrives in
     * onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio217129.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio217129.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves OK and Cancel; the which argument tells them apart.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType equals type here, so the request code
                                    // again names the sound type.
                                    ActivityCompat.requestPermissions(Audio217129.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                // Neutral and any other button value drop the request the same way
                                // as Cancel.
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or a touch outside dismisses the dialog and drops the pending
                            // request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio217129.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission already granted
            switch (type) {
            // Request codes map to ringtone types here, e.g. REQUEST_ALARM 3 becomes
            // RINGTONE_TYPE_ALARM 4.
            case REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared because the request finished without passing through
            // onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the set and error broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_BROADCAST_SET.equals(action)) {
            }
            else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so successive ticks alternate hidden and
     * shown; the timing is left to BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Blink the current time while paused
    private void startBlinking() {
        // Called when the service is found paused on connect, on a Paused broadcast, and after a
        // playlist load while paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping leaves the time text visible, so a pause that ends on an invisible tick does not
     * hide it. If timeCurrentView has not been looked up yet, the blinker is not stopped either.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when either side is null; otherwise Playlist.isSameAs against the service's list
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause instead of play only when the caller says audio is playing and the service holds
     * this playlist. Example: the service plays another screen's list with isPlaying true, so play
     * stays visible here.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        // Looked up lazily, since the first call or a call after onStop may find the field null.
        if (playButton == null) {
            playButton = (ImageButton) Audio217129.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; the other modes reset the drawable and use the
     * inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and are told apart by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next setColorFilter replaces this filter, so the icon ends with
                // activeIconColor in SRC_IN mode.
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog whose two buttons share allowListener; cancelListener
     * covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener allowListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, allowListener).setNegativeButton(android.R.string.cancel, allowListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the player controls from audio service broadcasts. Each broadcast is dropped when
     * the service is not playing this playlist, so another list's state, position or errors leave
     * this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String changedTo = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The extra must be an exact PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(changedTo);
                switch (state) {
                // A new track is starting: show its title, reset the bar and the time to zero, and
                // stop blinking.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControlVisibility(true);

                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;

                // refreshPlaybackControls reloads duration and position and restarts the
                // one-second progress updates.
                case Playing:
                    refreshPlaybackControls();

                    updateControlVisibility(true);

                    stopBlinking();
                    break;
                case Paused:
                    updateControlVisibility(false);
                    startBlinking();
                    break;

                case Stopped:
                    // onStop clears seekBar, so it is looked up again before resetting.
                    if (seekBar == null) {
                        seekBar = (SeekBar) Audio217129.this.findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updateControlVisibility(false);

                    stopBlinking();
                    // Clears the title unless it already shows the no-track string, which stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(NOTHING_PLAYING_STATUS);
                    }
                    break;
                default:
                    break;
                }
                // Any state change redraws the rows so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Ignored until a seek bar is known; refreshPlaybackControls sets it.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTimeText(formatted);
                }
            }
            else if (BROADCAST_NOWPLAYING_TEXT.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOWPLAYING_TEXT);
                // An empty or missing text becomes the no-track string. A non-empty text while the
                // service is stopped becomes empty, unless the status already reads no-track, in
                // which case the incoming text is shown as is.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        text = NOTHING_PLAYING_STATUS;
                    }
                }
                setTrackTitle(text);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // Errors replace the title; a null message leaves it unchanged.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The three view setters look their view up on first use and do nothing when the layout lacks
     * it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the bundle still carries it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then either builds
     * the playlist from resources at once or asks the playlist manager for it; the manager's
     * answer comes back through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217129_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The six control buttons share this activity as click listener; onClick tells them apart
        // by view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True when a track info fetch or dialog was live at save time; it makes the load
            // below use max age 0.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the title text before the service connects keeps the last status visible.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnRefresh = savedInstanceState.getBoolean(KEY_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        // Cleared on every creation, with or without saved state.
        refreshPending = false;

        // While the manager is idle, decide from the resource arrays: an expandable playlist is
        // loaded in the background, otherwise it is built here synchronously.
        if (!Audio217129_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217129_track_types, R.array.Audio217129_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86,400,000 ms; a recreation with
                // the track info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            }
            else {
                // Builds the playlist from the four resource arrays with the stored shuffle and
                // repeat modes and this class as owner, then shows it.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = pb.addTracks(this,
                        R.array.Audio217129_track_files,
                        R.array.Audio217129_track_titles,
                        R.array.Audio217129_track_descriptions,
                        R.array.Audio217129_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already working, so its broadcast will deliver the playlist. On a
            // fresh start the expandable flag is computed here; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217129_track_types, R.array.Audio217129_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or records it until the menu
            // exists.
            if (Audio217129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware volume keys to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows the banner in the content ad layout; AdManager decides what appears.
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves dialog, refresh and title state for onCreate; the scroll offset is read from the live
     * dialog view, so it is refreshed only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_PROGRESS, progressOnRefresh);
        bundle.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Called when the option menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, keeps or removes share and refresh, and starts a refresh
        // animation that was requested before the menu existed.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With needRefreshAction false the refresh item is removed and refreshMenuItem cleared, so
        // later animation calls only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnRefresh) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Called when a the option menu is about to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens, so
        // changes made from the icons show up.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubmenu = shuffle.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleItem = shuffleSubmenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubmenu = repeat.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatMenuId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                case OFF:
                    repeatMenuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatMenuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle option menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result false lets the base class handle the item too; the shuffle entries pass through
        // every time, the repeat entries pass through when there is no playlist.
        boolean result = true;

        switch (item.getItemId()) {
        // The list position is saved before the playlist is rebuilt in the background.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                result = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                result = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            // Share text order: the service's now-playing title plus a remote item's uri, else the
            // label of this playlist's current item, else a generic fallback. Example: title
            // "Song" from a remote item gives the listening-to text for "Song", a space, then the
            // uri.
            String text = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(
                        R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && item1.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, NowPlayingText.getText(this, themeColorIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;

        // Asks the service to stop through its own stop action.
        case R.id.stop:
            if (audioService != null) {
                Intent sIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                this.startService(sIntent);
            }
            break;

        default:
            result = false;
        }

        // The base class runs only when result is false.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the shuffle mode from the preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL; the fallback chain below runs
        // only if no preferences object is returned. A stored name that is not a ShuffleMode makes
        // valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Fall back to the service's default mode
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // Fall back to the service's default mode
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling when turning shuffle on, then
     * updates the icon, stores the mode and shows the optional message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This list is shuffled first; if the service holds a list with the same order,
        // hasSameOrder is true and it is not shuffled a second time.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service is currently playing a different playlist, shuffle the list
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so a loadShuffleMode right after reads the new value.
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One toast is reused, so rapid toggles replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Sets the mode on the service, on this playlist, on the icon and in preferences, then shows
     * the optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track info fetch and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Builds the two managed dialogs; the platform keeps each until removeDialog, and
     * onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // A new view per dialog creation; onPrepareDialog and onSaveInstanceState use this
            // field.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a fresh one.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Fills the info dialog from the trackInfo* strings; a null or empty field hides its
        // heading, line and text, while an empty title shows a placeholder.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The same show-or-hide pattern repeats for artist, album, year, stream metadata
                // and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after layout; it runs only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // The fetch starts here, on each show of the progress dialog. Live items fetch stream
        // metadata unless their uri matches lastBadHtml; other items read track info from an app
        // asset or a remote uri through callback tasks.
        case DIALOG_TRACK_INFO_PROGRESS:
            AudioItem item = pendingTrackItem;
            final AudioItem trackItem = item;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    String curHtml = item.uri;
                    // A uri equal to lastBadHtml skips the fetch and shows empty metadata.
                    if (hasNewHtml(curHtml)) {
                        pendingTrackItem = item;
                        MetadataTask.TrackCallback callback = new Audio217129StreamInfoCallback(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfoAndNotify(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;

                    TrackInfoListener localCallback = new Audio217129TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(localCallback);
                        trackInfoTask = assetTask;
                        try {
                            String trackName = trackItem.uri;
                            // Assets live under the playlist folder when one is set; example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                trackName = folder + "/" + trackName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(trackName);
                            assetTask.execute(new AssetFileDescriptor[]{ assetFd });
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and posts a failure toast
                            // naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio217129.this,
                                                getString(R.string.audio_track_info_failed,
                                                        trackItem.title), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(localCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ trackItem.uri });
                    }
                }
            }
            else {
                // With no selected item the progress dialog ends in a toast.
                if (handler != null) {
                    handler.post(new Audio217129TrackInfoErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step, so they are
     * active only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // streamType is reread here so preference changes made elsewhere apply on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBindPending) {
            // Marks the bind as in flight so a second onStart does not bind again.
            serviceBindPending = true;
            Intent bindIntent = new Intent(ACTION_AUDIO_START, null, this,
                    AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return is stored as the bound flag; the service field is set later in
            // the connection callback.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Created only when null; onStop unregisters and nulls each receiver, which allows
            // registering again on the next start.
            IntentFilter serviceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            serviceFilter.addAction(BROADCAST_NOWPLAYING_TEXT);
            serviceFilter.addAction(BROADCAST_POSITION_CHANGED);
            serviceFilter.addAction(BROADCAST_TRACK_CHANGED);
            serviceFilter.addAction(BROADCAST_ERROR);
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Register a receiver for broadcasts about setting device ringtone(s)
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(RINGTONE_BROADCAST_SET);
            serviceFilter.addAction(RINGTONE_BROADCAST_ERROR);
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }

        // Register a receiver for broadcasts about loading a playlist
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls at once; before the service connects this disables the seek bar.
        refreshPlaybackControls();
    }

    /**
     * Rebuilds the seek bar and time texts from the service when it plays this playlist, and
     * disables the bar otherwise. The seek bar is looked up afresh on each call.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service has prepared a track, only the bar is reset and the listener
                // installed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view was not yet
                    // looked up, as after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop; progressUpdater reposts itself while
                    // playing and stops when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Set the on-change listener for controlling the audio
                // player as the user manipulates the slider.
                final SeekBar audioBar = seekBar;
                audioBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        /* ignore */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        /* ignore */
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String formatted = TimeFormatter.format(progress);
                                setCurrentTimeText(formatted);
                            }
                        }
                    }
                });

                // Play and pause visibility follow the service's playing flag.
                updateControlVisibility(audioService.isPlaying());
            }
            else {
                // A service playing another list leaves the bar disabled here.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Once a second while playing, copies the service position into the seek bar and current time;
     * -1 shows 0:00 and the bar clamps the negative progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    }
                    else {
                        seekBar.setProgress(position);
                        String formatted = "0:00";
                        setCurrentTimeText(formatted);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache scan, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio217129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Clearing these makes the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current track index.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity an expandable playlist is refreshed from the manager's last
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217129_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Start a background operation that creates the playlist from the
     * track lists read from resources.
     */
    private void expandPlaylist() {
        // Hands the manager a playlist carrying path, source, modes and owner through the static
        // setPlaylist, and the resource array ids through the intent; the reply is handled by
        // PlaylistManagerReceiver.
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                getApplicationContext(), Audio217129_PlaylistManager.class);
        PlaylistExpanderSetup:
        {
            Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
            pb.path = PLAYLIST_KEY;
            pb.source = Playlist.PlaylistSource.AUTOMATIC;
            pb.shuffleMode = loadShuffleMode();
            pb.repeatMode = loadRepeatMode();
            pb.ownerClassName = this.getClass().getName();

            // Give the building info to the manager
            Audio217129_PlaylistManager.setPlaylist(pb.build());
        }
        serviceIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio217129_track_files);
        serviceIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio217129_track_titles);
        serviceIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio217129_track_descriptions);
        serviceIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio217129_track_types);
        serviceIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The EXPANDED handler does not call savePlaylist, unlike the LOADED handler.
        serviceIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the reply is
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_LOAD, null,
                this, Audio217129_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        this.startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_SAVE, null,
                this, Audio217129_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The playlist travels through a static field of the manager, not the intent, so it must
        // be set before startService.
        Audio217129_PlaylistManager.setPlaylist(playlist);
        this.startService(serviceIntent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, and carries out a pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter gets this activity as item-click and context-menu listener; later calls
            // swap the playlist into the existing adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217129));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved row index comes from savePlaylistPosition; 0 when none is stored.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int index = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts track 0 only when the service is stopped, or paused on a
                // different list; a paused session of this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, stored as 0 instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    // Player state and current track are stored only when there is a playlist.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Maps the three ringtone types to labels; any other value, such as the request code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String label;
        switch (type) {
        case RINGTONE_TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RINGTONE_TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Set the selected item as the device ringtone, notification sound or alarm sound.
     *
     * @param selectedIndex The currently-selected item in the list
     */
    private void setAsRingtone(int selectedIndex, int type) {
        // Checks in order: storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a playlist, a
        // valid index, not a live stream, and for ringtones a phone radio; each failure shows a
        // toast.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String label = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get toast.
            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String label = getRingtoneTypeName(type);
                    String str = getString(R.string.unable_to_set_live_stream, label);
                    Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                    toast.show();
                }
                else if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE)) {
                    // Only the phone ringtone needs a phone radio; notification and alarm sounds
                    // pass this check.
                    String str = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    // SetRingtoneService does the work with the item, folder and type; its outcome
                    // comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                }
            }
            else {
                String str = getString(R.string.error_could_not_get_selected_item);
                Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String str = getString(R.string.error_no_playlist);
            Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Returns true unless the device reports that it has no phone radio
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        boolean hasPhone = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen; the outcome
     * is checked in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen show this app's
                            // permission.
                            i.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                            Audio217129.this.startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the request continues
        // with the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Non-scrollable view button click handling
     */
    @Override
    public void onClick(View view) {
        // Handles the control bar buttons. Play hands this playlist to the service and starts from
        // its current index; previous and next go to the service when it plays this list, else
        // only move this list's current index and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist, replacing any list it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent pIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    pIntent.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    pIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    this.startService(pIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    this.startService(pIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent pIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    this.startService(pIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent pIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    this.startService(pIntent);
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
                        String str = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent pIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    this.startService(pIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String str = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The icon toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise records the
        // request in progressOnRefresh for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnRefresh = false;
        }
        else {
            progressOnRefresh = true;
        }
    }

    /**
     * Collapses the action view if present and clears any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnRefresh = false;
    }

    /**
     * Handle context menu selections for the list
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Dispatches a context menu choice: the group id names the action and the item id the
        // track position; an item id of -1 or an unknown group goes to the base class.
        boolean result = true;
        final int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            // Ringtone, notification and alarm take up to three steps: write-settings permission
            // when needed, then storage permission, then setAsRingtone.
            case CONTEXT_MENU_RING:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String label = buildTrackLabel(item1);
                            // Falls back to a generic text when the label is empty.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, NowPlayingText.getText(this, themeColorIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            String str = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        String str = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLive();
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the fetch for it.
                        pendingTrackItem = item1;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Uses the bound cache service when available, else starts it with a download intent;
            // live and non-downloadable items are skipped.
            case CONTEXT_MENU_DOWNLOADING:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item1.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Both play entries start the chosen track right away through playTrack.
            case CONTEXT_MENU_PLAY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAY_NEXT:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Like the download entry, but with the last download argument true and EXTRA_AUTOPLAY
            // true.
            case CONTEXT_MENU_STREAMING:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item1.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Pause and stop act only on the row that is this list's current index while the
            // service holds this list; they also reset the start position and autostart flag.
            case CONTEXT_MENU_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(pIntent);
                    }
                }
                break;
            // Resets the stored progress for the track to 0; if it is the service's current track
            // from this list, playback also seeks to 0. Rows are redrawn when anything changed.
            case CONTEXT_MENU_RESET_PROGRESS:
                if ((audioService != null) && (playlist != null)) {
                    boolean dataChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through an intent that starts
            // it.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                        else {
                            Intent intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Build the "listening to" text for an item of the playlist
    private String buildTrackLabel(AudioItem item) {
        // Builds the listening-to text. Examples: title "T", artist "A", year "Y" gives "T (A,
        // Y)"; title "T" and album "B" gives "T (B)"; a remote item appends a space and its uri;
        // an item without title uses its uri alone. The result goes through the listening_to
        // format.
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = (artist != null) && (artist.length() > 0);
                boolean validAlbum = (album != null) && (album.length() > 0);
                boolean validYear = (year != null) && (year.length() > 0);

                if (validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += artist;
                        if (validAlbum) {
                            title += ", " + album;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    }
                    else if (validAlbum) {
                        title += album;
                        if (validYear) {
                            title += ", " + year;
                        }
                    }
                    else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            label = title;
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Computes active and inactive icon colors and applies them to the control bar. -1 derives the
     * active color from the toolbar theme's text color; any other value is used as the color
     * itself. The inactive color is the theme's secondary text color, or the active one when no
     * theme is set.
     */
    private void applyThemeColors(int activityColorIndex) {
        if (activityColorIndex == -1) {
            int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (activityThemeId != 0) {
                activeIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveStyle(this, activityThemeId));
            }
        }
        else {
            activeIconColor = activityColorIndex;
        }

        inactiveIconColor = activeIconColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveStyle(
                            this, toolbarThemeId), activeIconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // recolor them by mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Applies the toolbar color to the control bar and recolors icons from the text color.
     * Color.WHITE is -1 as an int, so a white toolbar color is skipped and a white text color
     * takes the theme lookup path.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps a granted request code to its ringtone type and sets the sound for the stored track; a
     * denial does nothing. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the per-row context menu; each item carries the row position as item id and its
     * action as group id, and only valid positions get entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added when the row has an item; otherwise the header
                // falls back to a generic title.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RING, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves this playlist's current index, then, if the adapter has an item there and the service
     * is known, hands the playlist to the service and sends a play intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so an index the adapter does not hold sends
        // nothing to the service.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent pIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            pIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(pIntent);
            // Cleared so refreshPlaybackControls looks it up again and takes the title from the
            // service.
            trackTitleView = null;
            // When the service is not bound, the play intent doubles as bind intent, so the
            // controls refresh in onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(pIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }

    // True if the cached file of the given URL exists on storage
    private boolean isCachedFilePresent(String url) {
        // False for a null or empty url and when the cache service is not known; otherwise checks
        // the file at the cache service's path.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Background scan reconciling cache entries with the playlist and the player: completed
     * entries without a file lose the complete flag, queued entries are downloaded when
     * auto-download is on, stale playing or streaming marks become STOPPED, and the current track
     * gets its live state. It reads activity fields from a worker thread.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio217129 activity = Audio217129.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With autoExpire false, hasFile below is false, so every completed entry is
                // marked incomplete.
                boolean autoExpire = CacheSettings.isAutoDelete();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as current
                    // item, and isPlaying keeps the current-track branch from running.
                    AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    // Example: autoExpire true and the file on disk give hasFile
                                    // true, so the entry stays complete; a deleted file clears the
                                    // flag.
                                    boolean hasFile = autoExpire && activity.isCachedFilePresent(url);
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(url, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark on a row that is not the current
                                    // track of this list is reset to STOPPED.
                                    if (!isCurrentTrack || !isPlaying) {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // If this is the current track, update the status if streaming or playing
                            if (isCurrentTrack && isPlaying) {
                                // The current track is marked STREAMING or PLAYING while audio
                                // runs and PAUSED when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        dirty = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    dirty = true;
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the completeness check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    boolean hasFile = autoExpire && activity.isCachedFilePresent(url);
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(url, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry changed.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled scan does not redraw.
            if (!isCancelled()) {
                if (dirty && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fills the trackInfo* fields for the info dialog. Stream metadata, when present, adds the
     * current song title after a blank line and a block of status, listener, peak, max and bitrate
     * lines; artist, album and year are emptied and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by reference with ShoutcastInfo.empty().
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String line = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Tune" give "Radio", two line breaks, then
                // "Tune".
                trackInfoTitle = item.title + line + line + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = ((info.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch: clears the task and pending item, then on the handler's thread
     * swaps the progress dialog for the info dialog scrolled to the top.
     */
    void showTrackInfoAndNotify(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String curHtml) {
        return (curHtml != null) && !curHtml.equals(lastBadHtml);
    }

    /**
     * Receives playlist manager replies. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it with the service and redraw the list and icons; NOT_LOADED starts an
     * expand; an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // Computed against the old playlist before the field is replaced: true when the
                // service has no list or one that isSameAs ours.
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio217129_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Only the LOADED path saves here.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackControls();

                    // A paused session of this list blinks at once.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio217129_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops after EXPANDED whether or not a playlist was returned.
                stopRefreshAnimation();
            }
            else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
            }
            else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
                // The status is a PlaylistStatus name; only ERROR_EXPANDING changes anything here.
                String statusId = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Make sure the new playlist keeps the current track and playback state of the
     * playlist the service is playing, then hand it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Compares the service's list with the playlist field, which both callers have already set
        // to newPlaylist. When they differ but isSameAs holds, the new list's current index
        // follows the service's current item: the old index if it still points there, else a
        // search by item, then by uri. A service list that is not the same list returns without
        // handing over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(
                            oldPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Look the current item up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state into the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, when the lists are equal, or after the index
            // was carried over; the service then holds the new list at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Layout used by the base class to set the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, with "material" as
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports LOG_TAG, "Audio", as the activity type.
        return LOG_TAG;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource as the toolbar.
        return getString(R.string.Audio217129_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keeps the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty: the base class version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
