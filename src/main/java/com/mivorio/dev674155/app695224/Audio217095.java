/*
 * Shows a list of audio tracks taken from string-array resources and plays them through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat indicators, and long-press
 * actions for each track. onCreate either builds the playlist straight from the resources or, for
 * expandable resources, has Audio217095_PlaylistManager load or expand it; PlaylistManagerReceiver
 * then adopts the result through applyPlaylist and refreshList. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop reverses all of it, so the service
 * fields can be null or stale outside that window. AudioServiceReceiver mirrors playback
 * broadcasts into the controls, and CacheSyncTask reconciles cache states off the UI thread. The
 * track-info and set-as-sound actions run as multi-step flows through managed dialogs and
 * permission callbacks.
 */
package com.mivorio.dev674155.app695224;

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

/**
 * An activity to show an interactive list of audio files.
 */
public class Audio217095 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maximum playlist-file age handed to loadPlaylist. onCreate passes 0 instead when the
     * track-info dialog was showing or a metadata fetch was pending, and onRestart passes this
     * value when the manager reports a saved playlist. How the age is applied is left to
     * Audio217095_PlaylistManager.
     */
    private static final int FIRST_LOAD_MAX_AGE = 86400000; //24 hours
    /* Passed instead of a real color when none is known */
    private static final int WHITE_COLOR = -1;

    /* Permission request codes */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET codes serve both as runtime-permission request codes and as values of
     * pendingRequestCode. requestStorageAndSet and onRequestPermissionsResult switch on them to
     * pick TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM for setAsSound.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, which is started with
     * startActivityForResult. onActivityResult matches it and, if writing is now allowed, replays
     * the pending request through requestStorageAndSet.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* Context menu groups */
    private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
    /**
     * Menu items carry the action in their group ID and the playlist index in their item ID.
     * onContextItemSelected therefore switches on getGroupId and reads the index from getItemId,
     * so no two groups may share a value.
     */
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_PROPERTIES = 6;
    private static final int CONTEXT_MENU_GROUPID_CACHE_ADD = 11;
    private static final int CONTEXT_MENU_GROUPID_CACHE_ADD_SILENT = 12;
    private static final int CONTEXT_MENU_GROUPID_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUPID_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUPID_TRACK_PLAY = 15;
    private static final int CONTEXT_MENU_GROUPID_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUPID_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_TRACK_SEEK_START = 18;
    private static final int CONTEXT_MENU_GROUPID_CACHE_DELETE = 19;

    /* These are values used to identify dialogs. */
    private static final int Audio217095_TRACK_INFO = 2;
    /**
     * IDs for the managed dialogs. Preparing the progress dialog starts the metadata fetch; the
     * fetch's result removes it and shows the info dialog, whose contents are filled in
     * onPrepareDialog.
     */
    private static final int Audio217095_TRACK_INFO_PROGRESS = 3;

    /**
     * Named preference file holding only the shuffle and repeat mode names. The list position and
     * player state go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Folder assigned as the expander path both when the playlist is built straight from resources
     * and when the manager is asked to expand it.
     */
    private static final String PLAYLIST_FOLDER_NAME = "Audio217095/playlist_695224_674155_217095";
    /**
     * File name that the playlist manager loads, saves and expands into; every manager intent
     * carries the same name, so all three operations touch one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio217095_playlist.json";
    /**
     * Passed to cacheService.requestLoad as soon as the cache service connects, right before
     * CacheSyncTask is started.
     */
    private static final String CACHE_FILENAME = "Audio217095_cache.dat";

    private static boolean firstLaunch = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable passes it this
     * activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that constructs the activity, which on Android is the main thread.
     * showTrackInfo and the asset-open failure path post here, so the dialog work runs on the UI
     * thread after the current message finishes.
     */
    private final Handler handler = new Handler();

    /* The Toolbar (if it exists) background color as set on the theme. */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle, restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /* Track info while we're loading/viewing it */
    TrackInfoTask trackInfoTask;
    /**
     * Text sections of the track-info dialog. onPrepareDialog hides any section whose string is
     * null or empty, and onSaveInstanceState writes all of them so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before the progress dialog is shown, cleared
     * once a result or failure is handled, and saved as GettingTrackInfo. onCreate treats a
     * restored value as a first load and passes a maximum age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both skip that work until the dialog has
     * been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured when state is saved,
     * reapplied by a post in onPrepareDialog, and reset to 0 each time a new track's info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Uri compared by isNewHtml: a live item whose uri equals it skips the metadata request and
     * shows empty stream info. It is saved and restored with the instance state, and volatile
     * makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources call for the playlist manager rather than a playlist built
     * directly in onCreate. It gates the save in onStop and the reload in onRestart, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if no default display is
     * returned.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bound cache service and its flag. onStart sets the flag from bindService's return value
     * before the connection arrives, so a true flag does not guarantee cacheService is non-null.
     * Cache actions fall back to intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Refresh action item, present only after onCreateOptionsMenu has kept it. While it is null,
     * progress requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the refresh item existed. onCreateOptionsMenu starts
     * progress when it finds the flag set, and the flag survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set true only on paths where the
     * playlist was found expandable, since those are the playlists expandPlaylist can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog fills views only when it is set, and a restored true value forces a
     * fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Request to start track 0 once both the playlist and the service are present. It is consumed
     * either in refreshList or after the service connects, and reset to false in onCreate.
     */
    private boolean pendingScrollToCurrent;
    /**
     * Local playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same list; from then on a change made through either side is
     * seen by the other.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheLoader cacheLoader;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background reconciliation of cache states. A new task starts on each cache-service
     * connection, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /* Style of "Now Playing" text to use */
    int nowPlayingStyle = -1;

    /* Pending request info */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound action and playlist index are
     * waiting on a permission answer; -1 in both means none. The decline, cancel and completion
     * paths reset both.
     */
    private int pendingItemIndex = -1;
    /**
     * Default player kind, replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. They keep this initial value until
     * applyToolbarColor runs at the end of onCreate, and they change again whenever a toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between a connection and onStop or a disconnect. bindRequested
     * keeps onStart from issuing a second bindService while the first connection is still pending;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which sound entries the item context menu offers and whether a
     * selected sound action is carried out. The ringtone entry additionally requires telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is forced into the toolbar; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Looked up lazily from the inflated music controls. They stay null if the controls layout
     * lacks these IDs, and both places that use them check for that.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Connection to AudioService. On connect it stores the service, syncs the seek bar, reconciles
     * the local playlist with whatever the service already holds, and then redraws the shuffle and
     * repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Local service, so just take the service from the binder's reference
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            // Checked right after binding, so a service that is already paused stops the blinking
            // time text at once rather than waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            // The playlist may have been created before the service was bound
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. A non-empty service playlist that isSameAs the local one is
                // adopted, so both sides share one object. A non-empty different one is left
                // playing untouched. An empty or missing one receives the local playlist. In the
                // first and last cases the service gets start position 0 with autoStart off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the service's instance so that the row states
                        // follow the shared playlist.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Starting track 0 was deferred until a service existed, because playTrack needs
                // audioService to send the play intent.
                if (pendingScrollToCurrent) {
                    playTrack(0);
                    pendingScrollToCurrent = false;
                }
            }
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls may still reach the old service object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It asks the service to load its cache file and then starts
     * a fresh CacheSyncTask tied to this activity, so every reconnection reconciles the cache
     * states again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Local service, so just take the service from the binder's reference
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.requestLoad(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio217095.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets onStart bind again; cacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /* Toggles the visibility of the current time text to make it blink */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies blinkVisible and then flips it, so successive ticks alternate
                // VISIBLE and INVISIBLE. Ticks that come before the time view has been looked up
                // change nothing.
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
     * Updates the audio seekbar. Calls itself every second for as long as the
     * player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String currentTimeText;
                // getPosition returns -1 when no position is known; in that case the time text
                // shows 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    currentTimeText = TimeFormatter.format(currentPosition);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(currentTimeText);
                } else {
                    currentTimeText = "0:00";
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(currentTimeText);
                }
                // The runnable reposts itself only while the service reports playing, so pausing
                // or stopping ends the loop. updateSeekBar posts it again when it finds playback
                // running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds a "Now Playing" description for the specified audio item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the title followed by a parenthesised, comma-joined list of whichever of artist,
        // album and year are non-empty, then appends the uri for remote items. For title "Song",
        // artist "A", no album and year "1999", the core is "Song (A, 1999)". With an empty title
        // only the uri is used, without parentheses; a null item gives "". The core is always
        // passed through the listening_to format string.
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three fields is non-empty, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                // Remote items get their uri after a space, as in "Song (A, 1999)" followed by the
                // uri, so shared text includes where the track comes from.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title the uri is the whole text; with neither a title nor a uri, the
                // text is empty.
                String mediaFile = audioItem.uri;
                if (mediaFile != null && mediaFile.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the action and index first, because the asynchronous answers (dialog buttons,
     * onRequestPermissionsResult) read them back instead of receiving them. If storage writing is
     * already granted, the sound is set immediately. Otherwise the user is asked, through an
     * explanation dialog when Android reports an earlier refusal, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Check if we have permission
        int result = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Already asked for this permission and declined.
                // See if the user wants to try again
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog shares this listener between OK and Cancel, so the
                        // button is told apart by which. Anything other than the positive button
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio217095.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has been granted. Go for the selected action.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting so nothing stays pending. An unknown code falls through the
            // switch and is cleared the same way.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217095_activity_title);
    }

    /**
     * Asks Audio217095_PlaylistManager to read the saved playlist file. The call returns at once;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load the playlist file
        Intent loadIntent = new Intent("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.LOAD",
                null, this, Audio217095_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                            PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Identity comparison with ShoutcastInfo.empty() treats that value like null, meaning no stream
     * data.
     */
    private void setTrackInfoText(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Stream info is used only when present. The song title is appended to the item title
        // after two line separators, and the stream section lists online state, listener counts
        // and bitrate. For item "Radio" and song "Tune" the title reads Radio, a blank line, then
        // Tune; an empty song title leaves just Radio.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // online is treated as a flag: any non-zero value selects the online string.
            trackInfoShoutcast = (shoutcastInfo.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so a previous track's tags never show;
        // onPrepareDialog hides these empty sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a window with track info.
     * @param audioItem The track information.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clears the pending fetch first, so onSaveInstanceState stops recording it and a later
        // cancel of the progress dialog finds no task. The dialog swap is posted to the handler,
        // so it runs on the UI thread after the current message, whichever thread delivered the
        // result.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog discards its managed instance, so it is not
                    // restored after recreation.
                    removeDialog(Audio217095_TRACK_INFO_PROGRESS);
                    setTrackInfoText(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio217095_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only recolors the button with activeColor and keeps whatever image it has.
     * Sequential and any other mode reset the shuffle image and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when the mode is turned on, then to the
     * service's playlist. It then updates the icon, stores the mode name and optionally shows a
     * toast. Turning shuffle off calls no reordering method here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled separately only when it is not already in the local
            // list's order. When both are in one order, for example because they are the same
            // object shuffled just above, they are not shuffled twice into different orders.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist too unless it is
                // equivalent to the local one.
                boolean doShuffle = playlist == null;
                if (!doShuffle) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the indicator
        updateShuffleIndicator(mode);
        // Save value
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        // The options-menu path passes null and so shows no toast; the toolbar buttons pass a
        // message.
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain repeat image, both tinted
     * activeColor. OFF and any other mode show the plain image in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service even when it is playing another playlist, then to the local
     * playlist, the icon and the stored preference. The repeat button cycles modes by reading that
     * preference back through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the indicator
        updateRepeatIndicator(mode);
        // Save value
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * One listener serves both buttons and must check which. The cancel listener covers back
     * presses and taps outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * A playing service counts only when it holds this activity's playlist, so another list
     * playing leaves the play button shown. Exactly one of play and pause is visible whenever both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param html The text to check.
     * @return true if the given text is non-null and differs from the last
     * text that could not be loaded, false otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * app; the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS. The pending
     * values are stored first because onActivityResult reads them to resume.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data URI selects which app's switch the settings screen
                        // shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          listener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and playback state where the service already plays a
     * matching playlist.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The check uses the playlist field, not the parameter. When the service list
                // differs from the field, a service list describing another playlist leaves the
                // service alone through the early return, and a matching one has its playing item
                // located in the new list. When they are equal, only the playback state is carried
                // over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (servicePlaylist.isSameAs(playlist)) {
                        int currentIndex =
                                servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if it points at the item the
                        // service is playing; otherwise that item is looked up in the new list,
                        // first as an item and then by uri. Example: the service plays a track it
                        // had at index 4, but index 4 now holds another item, so indexOf finds the
                        // played track's new position.
                        if (currentIndex == -1 || !AudioItem.areSame(
                                servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            // Look up the playing track in the new playlist
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                currentIndex = playlist.indexOf(playingItem);
                                if (currentIndex == -1) {
                                    // Try again using filename instead
                                    currentIndex = playlist.indexOfUri(playingItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1 or one out of range leaves the new playlist's own current
                        // index unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Carry over the service's playback state
                playlist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or holds a matching one. The service then
            // works from the new object, with start position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String toastText = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                toastText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                toastText = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                toastText = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return toastText;
    }

    /**
     * The toast is created once with empty text and reused, so rapid toggles replace the visible
     * message. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * WHITE_COLOR means no real color: activeColor is then taken from the text color of the style
     * in toolbar_theme, or kept as it is when that attribute is missing. inactiveColor becomes the
     * theme's secondary text color for that active color, or equals activeColor when there is no
     * theme. Transport buttons and the time and title texts get activeColor; both indicators get
     * inactiveColor until refreshIndicators re-tints them by mode.
     */
    private void applyToolbarColor(int toolbarTitleColor) {
        if (toolbarTitleColor == WHITE_COLOR) {
            // Use the color from the toolbar theme
            int containerTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (containerTheme != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveStyle(this, containerTheme));
            }
        } else {
            // Use the actual color
            activeColor = toolbarTitleColor;
        }
        // Set the inactive color to the same value
        inactiveColor = activeColor;
        int containerTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (containerTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveStyle(this, containerTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected audio item as the selected sound type.
     * @param index The index of the item in the playlist.
     * @param ringtoneType One of the RingtoneManager.TYPE_* constants.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, a non-live item
        // and, for ringtones, a telephony-capable device; the first failure shows a long toast. If
        // all pass, it starts SetRingtoneService with the item, the playlist folder and the type,
        // and the service answers with a broadcast to SetRingtoneReceiver.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Streams cannot be set as sounds
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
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
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays an audio item from the current local playlist.
     * @param index
     *            The index in the local playlist to start playing from.
     */
    private void playTrack(int index) {
        // Moves the local playlist's cursor, then fetches the row from the adapter; with no
        // adapter or no item at that index it returns with only the cursor moved. Otherwise it
        // hands the whole playlist to the service, sends a play intent carrying the index, and
        // either binds or refreshes the seek bar.
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, since it sets the title only when this field is null.
            trackTitleView = null;
            // Binding with the play intent also sets bindRequested, so onStart will not bind a
            // second time while this connection is pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service bound, make sure seekbar and "now playing" are current
                updateSeekBar();
            }
        }
    }

    /**
     * Starts to expand the playlist using the current shuffle and repeat
     * settings.
     */
    private void expandPlaylist() {
        // Builds an empty playlist shell carrying the folder, source, current shuffle and repeat
        // modes and owner class. It publishes the shell through
        // Audio217095_PlaylistManager.setCurrentPlaylist before startService, so the shell is in
        // place when the service runs; the intent names the four resource arrays and asks for a
        // save afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
        // receiver stops the progress started here.
        Intent expandIntent = new Intent(
                "com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217095_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER_NAME;
        expander.source =
                Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio217095_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217095_track_files);
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217095_track_titles);
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217095_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217095_track_types);
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Show progress wheel
        startRefreshProgress();
    }

    /**
     * Refreshes the list view by updating the list adapter.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap its playlist. The list then scrolls to the listIndex saved by
        // savePreferences, or to 0 if none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio217095));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                // Restore view to the last position
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist. If the service is playing, or paused on this playlist, the
            // request is simply dropped.
            if (pendingScrollToCurrent && playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * Get the user's chosen repeat mode.
     *
     * @return The repeat mode saved in the preferences. If none could be read,
     *          the local playlist's mode is used, otherwise the audio
     *          service's mode, otherwise OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because getString has a default, the fallbacks below run only when getSharedPreferences
        // returns null; with nothing stored, the result is OFF. A stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Get the user's chosen shuffle mode.
     *
     * @return The shuffle mode saved in the preferences. If none could be
     *          read, the local playlist's mode is used, otherwise the audio
     *          service's mode, otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // With nothing stored the result is SEQUENTIAL. As with repeat, the playlist and service
        // fallbacks are reached only when there is no preferences object, and an unknown stored
        // name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves only when the layout manager exists. The top fully visible row becomes listIndex, and
     * NO_POSITION (an empty or not yet laid-out list) is stored as 0. The playlist's player-state
     * name and current index are stored next to it in the activity's own preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            // Store values between instances here
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save the list position
                    prefsEditor.putInt("listIndex", topIndex);
                    // Save the active playlist
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit to storage
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Gate for the seek bar, the play/pause buttons, receiver handling and the track actions: true
     * only when the service holds a playlist that isSameAs the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks if writing to system settings is allowed.
     * @return true if the app has already been granted permission to write to
     * system settings, or is running on a pre-Marshmallow SDK.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Tell blink controller to update blinking text now.
     */
    private void restartBlink() {
        // Starting the controller and forcing the text visible means a restart never leaves the
        // time hidden from the last tick.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Otherwise a phone type of NONE, as on
     * devices without a phone radio, gives false.
     */
    private boolean isCellularAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Starts the refresh action's progress, or remembers to do so once the
     * refresh item exists.
     */
    private void startRefreshProgress() {
        // expandActionView on the refresh item shows its progress view. Before onCreateOptionsMenu
        // has kept the item, the flag records the request instead, and it survives recreation in
        // the bundle.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Wait until we have the refresh item before starting progress
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action's progress.
     */
    private void stopRefreshProgress() {
        // Also clears the deferred flag, so a later menu creation does not restart progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the seekbar progress and the current time text.
     */
    private void resetSeekBar() {
        // Sets progress and the time text to zero without touching the maximum or the enabled
        // state.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gets the total media time and initializes the play scrubber maximum and
     * progress.
     */
    private void updateSeekBar() {
        // Looks the seek bar up afresh on every call, since onStop nulls it. It is enabled only
        // while the service plays this playlist. Once the service is prepared, the maximum becomes
        // the duration, and progress, the time texts and the title follow the service, with -1
        // shown as 0:00. The change listener is reattached on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached; playTrack and onStop
                    // clear the cache to force this.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the once-a-second progress loop when playback is already running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored, so progress updates never echo back as seeks. A drag seeks only
                        // while this playlist plays, but it updates the time text either way.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the local playlist through the manager's static holder before starting the save
     * intent, the same order expandPlaylist uses.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.SAVE",
                null, this, Audio217095_PlaylistManager.class);
        // Telling Audio217095_PlaylistManager to save this one
        saveIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio217095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Redraws both icons from the modes that getShuffleMode and getRepeatMode report, which come
     * from the preferences first.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * @return true if the cache service has a cached file for the given uri.
     */
    private boolean isCachedFileValid(String uri) {
        // Short-circuits, so getFilePath is never asked about an empty uri or called without a
        // bound service. Only file existence is checked, not size or contents.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so a later save and restore
        // still carries the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Builds the long-press menu only for a valid index. Each entry added here uses the
        // playlist index as its item ID and the action as its group ID. Track info appears only
        // when the item exists; ringtone needs both its switch and a phone radio, while
        // notification, alarm and share follow their switches.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                        CONTEXT_MENU_GROUPID_PROPERTIES,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularAvailable()) {
                contextMenu.add(
                        CONTEXT_MENU_GROUPID_RINGTONE,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUPID_NOTIFICATION,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUPID_ALARM,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUPID_SHARE,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Back from the write-settings screen. If access was granted and a request is pending, the
        // storage step runs next and may ask for another permission; if not granted, the pending
        // request is dropped. Other request codes only reach super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the control and indicator taps. Play hands the local playlist to the service and
        // starts it at the playlist's current index; pause and stop just send the matching intent.
        // Prev and next drive the service when it plays this list, and otherwise move the local
        // cursor and redraw the rows. Shuffle toggles between two modes; repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF.
        if(v != null) {
            int vid = v.getId();

            if (vid == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Index 0 is used only when there is no playlist at all.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                            trackIndex);
                    audioIntent.putExtra(
                            "com.mivorio.dev674155.app695224.extra.PLAYER_TYPE",
                            0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(vid == R.id.pause) {
                if(audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if(vid == R.id.stop) {
                if(audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (vid == R.id.prev) {
                // When this playlist is not playing, previous and next only move the local
                // selection; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        // Turn to one-track repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn to all-tracks repeat
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item ID holds the playlist index set in onCreateItemContextMenu; -1 and unknown
        // groups go to super. For the three sound actions, write-settings access is checked first
        // and requestStorageAndSet then handles the storage permission, so both are in place
        // before setAsSound runs.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            String soundMediaFile;
            Intent soundIntent;
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch(groupId) {
                case CONTEXT_MENU_GROUPID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_SHARE:
                    if (shareEnabled) {
                        soundIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                soundMediaFile = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns formatted text, so the generic
                                // NowPlayingText fallback is used only when that formatted text is
                                // empty.
                                if (soundMediaFile.length() == 0) {
                                    soundMediaFile = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, nowPlayingStyle));
                                }
                                soundIntent = new Intent(Intent.ACTION_SEND);
                                soundIntent.setType("text/plain");
                                soundIntent.putExtra(Intent.EXTRA_TEXT,
                                        soundMediaFile);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (soundIntent != null) {
                            startActivity(soundIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_PROPERTIES:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            // Only records the item and shows the progress dialog; the fetch
                            // itself starts when onPrepareDialog prepares that dialog.
                            showDialog(Audio217095_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes to AudioCacheService as an intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        item2.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only downloadable, non-live items are queued. This group passes true
                        // where the silent group below passes false, both in the direct call's
                        // last argument and in the AUTOPLAY extra.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        item2.uri);
                                i.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.AUTOPLAY",
                                        true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_CACHE_ADD_SILENT:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        item2.uri);
                                i.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.AUTOPLAY",
                                        false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUPID_CACHE_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUPID_TRACK_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing; otherwise the selection does nothing.
                case CONTEXT_MENU_GROUPID_TRACK_PAUSE:
                    // If this track is playing, pause. Else do nothing.
                    if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUPID_TRACK_STOP:
                    // If this track is playing, stop. Else do nothing.
                    if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUPID_TRACK_SEEK_START:
                    // Seek to start rewinds playback when the row is the playing track. When the
                    // cache service is bound, it also resets the cached progress for that uri to 0
                    // in either case, and the rows are redrawn whenever either of these happened.
                    if(audioService != null && playlist != null) {
                        boolean currentTrack = isPlayingCurrentPlaylist()
                                && playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        if (currentTrack ||
                                cacheService != null) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // External menu
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control stub is inflated before the buttons are looked up, the
        // recycler view is set up before any refreshList call, and saved state is read before
        // deciding how the playlist is obtained.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217095_activity_title);

        ViewStub musicControls;
        musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the ID set in its own layout instead of taking
            // the stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the child layout size in the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set any state values that were saved on the bundle
        boolean firstLoad = false;
        // Restores what onSaveInstanceState wrote, so the keys must match there exactly. A
        // restored pending metadata item marks this as a first load, so the playlist file is
        // re-read with no age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                firstLoad = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScrollToCurrent = false;
        // When the manager is idle, expandable track resources are loaded from the saved file,
        // while other resources are built straight into a playlist and shown at once. When it is
        // busy, a fresh start recomputes expandability, and a running expansion shows progress;
        // its result arrives through the receiver registered in onStart.
        if (!Audio217095_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio217095_track_types, R.array.Audio217095_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a restored info dialog or pending fetch gives 0; otherwise
                // FIRST_LOAD_MAX_AGE, 24 hours, is used.
                long maxFileAge = showingTrackInfo || firstLoad ? 0L : (long) FIRST_LOAD_MAX_AGE;
                loadPlaylist(maxFileAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER_NAME;
                expander = expander.addTracks(this, R.array.Audio217095_track_files,
                        R.array.Audio217095_track_titles,
                        R.array.Audio217095_track_descriptions,
                        R.array.Audio217095_track_types);
                expander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio217095_track_types, R.array.Audio217095_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio217095_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with the theme's toolbar text color; onToolbarSwatchReady replaces it when a
        // swatch arrives.
        applyToolbarColor(WHITE_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Remember to update onPrepareDialog
        Dialog dialog;
        // Creates the managed dialogs only. Their contents, and the metadata fetch, are set up in
        // onPrepareDialog, which runs each time a dialog is shown.
        ProgressDialog progressDialog;
        switch(id) {
            case Audio217095_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and clears trackInfoItem, so
                                // a later save does not record it. If no task has been assigned
                                // yet, the dialog just closes and the item stays set.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(Audio217095_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                break;

            case Audio217095_TRACK_INFO:
                // The view is inflated with no parent and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Either shows share permanently or removes it. The refresh item is kept only when
        // needRefreshAction is set, and any deferred progress starts once the item exists;
        // otherwise refreshItem is cleared so that progress requests stay deferred.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Force Share action item to be always visible
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set correct share icon
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keep the refresh action menu item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the service reference; unbinding itself
        // happens in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries not fully handled here end with handled false, so super.onOptionsItemSelected
        // also receives them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String soundMediaFile = "";
                // Share text: with a prepared service, its now-playing text wrapped in
                // listening_to unless it is empty or equals no_track, plus the uri for a remote
                // item. Without one, the local current item is formatted through
                // buildNowPlayingText. If the text is still empty, the generic NowPlayingText is
                // used.
                if (audioService != null && audioService.isPrepared()) {
                    soundMediaFile = audioService.getNowPlayingText();
                    if (soundMediaFile == null || soundMediaFile.length() <= 0 ||
                            soundMediaFile.equals(getString(R.string.no_track))) {
                        soundMediaFile = "";
                    } else {
                        soundMediaFile = getString(R.string.listening_to, soundMediaFile);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (soundMediaFile.length() > 0) {
                            soundMediaFile += " ";
                        }
                        soundMediaFile += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        soundMediaFile = buildNowPlayingText(currentItem);
                    }
                }
                if (soundMediaFile.length() == 0) {
                    soundMediaFile = getString(R.string.listening_to,
                            NowPlayingText.getText(this, nowPlayingStyle));
                }
                Intent soundIntent = new Intent(Intent.ACTION_SEND);
                soundIntent.setType("text/plain");
                soundIntent.putExtra(Intent.EXTRA_TEXT, soundMediaFile);
                startActivity(soundIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.refresh:
                // List position and state are saved before expansion replaces the playlist, so
                // refreshList can restore the scroll position afterwards.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries are applied here yet reported as unhandled, so super also sees
                // the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the selection passes to super
                // unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Externally-added menu item, try deferring to super
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The list position and playlist state are written every time the activity leaves the
        // foreground.
        super.onPause();
        // Save the list position and the playlist state
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, divider and text are shown only when its
        // string is non-empty, and the title falls back to track_has_no_title. For the progress
        // dialog, preparing starts the fetch, which ends in showTrackInfo or in a direct
        // showDialog.
        super.onPrepareDialog(id, dialog);
        if (id == Audio217095_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the text has been laid out;
                        // an immediate scrollTo would be clamped to the old content height.
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Audio217095_TRACK_INFO_PROGRESS) {
            // Live items query stream metadata unless their uri matches lastBadHtml, in which case
            // empty info is shown. Other items read tags from an asset or a remote uri. A null
            // item posts the error runnable instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask shoutcastInfoTask = new MetadataTask(new Audio217095StreamInfoCallback(this, item));
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                // No tags could be read: shown as when the asset cannot be opened.
                                showTrackInfo(item, ShoutcastInfo.empty());
                                return;
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(Audio217095_TRACK_INFO_PROGRESS);
                            // An empty tag title falls back to the playlist title; a missing
                            // artist, album or year simply hides that section.
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(Audio217095_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "music" and file "a.mp3" give
                            // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio217095TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; an
        // unknown repeat mode checks OFF.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                            String[] permissions, int[] grantResults) {
        // The item index comes from pendingItemIndex, since this callback returns only the request
        // code. An empty grantResults array, as when the prompt is dismissed, counts as a denial,
        // and every outcome clears the pending request afterwards.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status triggers a new expansion, a SAVED
        // one reloads the file with the 24-hour allowance, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status =
                    Audio217095_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(FIRST_LOAD_MAX_AGE);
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
        // Only records that an instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The info dialog's scroll is captured only
        // while it is showing, and trackInfoItem is written only when a fetch is pending, so its
        // absence on restore means there is nothing to resume.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds AudioService unless a binding exists or is pending, binds the cache service,
        // registers the three receivers if onStop removed them, and refreshes the seek bar. At
        // this point the audioService field may still refer to the service from an earlier
        // binding.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, which is true once the request is
            // accepted, before onServiceConnected runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                this.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels cache sync, unbinds both services, unregisters the receivers, and
        // forgets cached views so they are looked up again. Progress is stopped here because the
        // receiver that would stop it is unregistered.
        super.onStop();
        if (playlistExpandable && !Audio217095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Called if the activity has a Toolbar and its swatch has been updated.
     * Changes the color of the playback control panel and of the controls.
     *
     * @param toolbarAlpha The background color for the controls, or -1 to
     *                     leave the background unchanged.
     * @param titleColor   The color of the title text.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarAlpha, int titleColor) {
        // The background color is applied to the controls container only when it is a real color.
        // The title color always goes through applyToolbarColor, where WHITE_COLOR selects the
        // theme color.
        if (toolbarAlpha != WHITE_COLOR) {
            toolbarColor = toolbarAlpha;
            LinearLayout playerControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**************************************************************************
     * Inner classes
     *************************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered from onStart to onStop; the two SetRingtoneService outcomes are told
            // apart by action.
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before the playlist is replaced. It is false when there is
            // no service, or when the service holds a playlist that is not isSameAs the current
            // local one, so another list playing is left alone. A service with no playlist, or
            // with the same one, gets the new object.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the loaded playlist is adopted and then applied to it,
                // so the stored preferences win over whatever the file recorded.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio217095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    // The loaded playlist, now carrying the current modes, is written straight
                    // back to the file.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio217095_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name outside PlaylistStatus makes valueOf throw. Only
                    // ERROR_EXPANDING changes anything, by stopping progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Receives AudioService-related events. They are only handled while the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this playlist, so playback of
            // another list never changes these controls.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String playStateString = intent.getStringExtra(
                            "com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState playStateEnum =
                            AudioService.PlaybackState.valueOf(playStateString);
                    // Playing refreshes the seek bar and restarts blinking; Paused shows play and
                    // stops blinking; Preparing shows the service's title and zeroes the time;
                    // Stopped zeroes the bar and clears the title unless it is no_track. The rows
                    // are redrawn after any state.
                    switch (playStateEnum) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            restartBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlink();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(
                                        audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            restartBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            restartBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and a real title (not no_track) is already shown.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // If the service is stopped and the "real" status text has been set, clear the text
                        if (audioService != null &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services through it from a background thread.
         */
        Audio217095 activity;

        /**
         * For each playlist item with a cache entry: a complete entry stays complete only when
         * keepingCachedFiles (read from CacheSettings.isAutoDelete) is true and its file exists.
         * With auto-download on, queued downloadable non-live items start downloading, and a
         * PLAYING or STREAMING entry that is not the current track becomes STOPPED. The current
         * track then gets STREAMING, PLAYING or PAUSED from the service. Cancellation is checked
         * before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepingCachedFiles =
                        CacheSettings.isAutoDelete();
                boolean autoDownloadingQueued =
                        CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() rather than with the service's current item.
                    AudioItem currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    String audioUri;
                    CacheItem.CacheState status;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(
                                                audioUri);
                                // Example: with keepingCachedFiles false, every complete entry is
                                // marked incomplete; true with the file missing does the same;
                                // true with the file present keeps the entry complete.
                                if (cacheItem.complete &&
                                        !(keepingCachedFiles &&
                                                activity.isCachedFileValid(audioUri))) {
                                    activity.cacheService.setComplete(
                                            audioUri, false);
                                    dataChanged = true;
                                }
                                status = cacheItem.state;
                                if (autoDownloadingQueued &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLive()) {
                                        // Download the queued file
                                        activity.cacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist ||
                                            !isCurrentTrack) {
                                        activity.cacheService.setStatus(
                                                audioUri,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (playingCurrentPlaylist &&
                                    isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                audioUri,
                                                CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                audioUri,
                                                CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    String audioUri;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;
                            if (activity.cacheService.hasItem(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(
                                                audioUri);
                                if (cacheItem.complete &&
                                        !(keepingCachedFiles &&
                                                activity.isCachedFileValid(audioUri))) {
                                    activity.cacheService.setComplete(
                                            audioUri, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed so that onPostExecute can unbox it from the untyped result.
            return (Boolean) dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;
            // A cancelled task leaves the rows alone; otherwise the rows are redrawn only when
            // some cache state changed.
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
