/*
 * Shows an audio playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar, and keeps it in step with a bound AudioService that does the playback.
 * The playlist is loaded, expanded from resource arrays and saved by Audio217088_PlaylistManager
 * through service intents, and its replies come back as broadcasts to PlaylistManagerReceiver.
 * Playback state comes back the same way through AudioServiceReceiver, and a bound
 * AudioCacheService supplies per-track cache state that CacheStateSyncTask reconciles off the UI
 * thread. onStart binds both services and registers the receivers, and onStop undoes all of it, so
 * the service fields can be null between those calls. Long-pressing an item opens a context menu
 * that can fetch track information into a dialog, share the track, drive downloads, or set the
 * track as a ringtone, notification or alarm sound after the needed permissions are granted.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Every handler reads the shared playlist and audioService fields, so each
 * one checks them for null before use.
 */
public class Audio217088 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog id whose dialog shows the gathered track fields. Both this id and the next are passed
     * to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog. Its onPrepareDialog pass also starts the
     * background fetch of track information.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * re-checks the permission itself.
     */
    private static final int REQUEST_STORAGE_CHECK = 50;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of the activity. isParentReachable is its only use here.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These views are looked up lazily by the setters below. onStop nulls titleView so the next
     * updateSeekBar sets the title again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Passed to NowPlayingText.getText when no track text can be built for sharing.
     */
    int fallbackColor = -1;
    private ImageButton pauseButton, playButton;
    /**
     * updateSeekBar looks this up again on each call. onStop nulls it, and the Stopped branch of
     * AudioServiceReceiver finds it again on demand.
     */
    private SeekBar seekBar;
    /**
     * The playlist the list shows. It is replaced by the service's own instance when both hold the
     * same list, so the two share one current index and state, and by the manager's result when a
     * load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and restored in onCreate, so
     * the title survives recreation.
     */
    private String statusText;
    /**
     * onCreate always resets this to false. While it is true, onServiceConnected and refreshList
     * start track 0 and then clear it.
     */
    private boolean refreshOnResume;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays that request.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist can
     * be expanded from resources.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It controls loading,
     * saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Sound-type code and list index of a pending ringtone request, with -1 meaning none. They are
     * kept here because the permission answers arrive in separate callbacks that carry neither
     * value.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private AudioService audioService;
    /**
     * bindRequested stops a second bindService call while the first connection is still pending.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cachePending;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a holder of the service instance, so the activity calls the
            // service directly instead of sending intents for queries.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Called now because the seek bar, title and buttons could not reflect playback before
            // the service was known.
            updateSeekBar();
            // When playback is paused, the blinking of the current time stops so the shown time
            // stays as it was.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist gets this one. startPosition is set to 0 and
                // auto-start to false, so handing it over does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // If the service already holds the same list, the activity adopts the
                    // service's instance and gives it to the adapter, so both sides show one
                    // current index and state.
                    boolean sameService = playlist.isSameAs(servicePlaylist);

                    if (sameService) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A start requested before the connection existed is carried out here, once, on
                // track 0.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // The indicators come from the stored preferences, not from either playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the service is asked to load its cache index from the named file.
            // The sync task then reconciles cache states against the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio217088_cache.dat");
            cacheStateTask = new CacheStateSyncTask();
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A pending cache load is dropped along with the binding.
            cacheBound = false;
            cachePending = null;
        }
    };
    /**
     * Held so that onStop can cancel it.
     */
    private CacheStateSyncTask cacheStateTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which ringtone, notification, alarm and share entries the item context
     * menu offers, and onContextItemSelected checks them again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick; the next tick uses it to choose between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the activity's thread, so runnables posted from task callbacks change dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time view, so the elapsed time blinks while the blinker runs.
     * When ticks occur is decided inside BlinkController.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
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
     * A single Toast instance reused by showToast, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing. Once playback stops it is not posted again, and a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Update again in one second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Tints for the transport controls and for the shuffle and repeat indicators.
     * applyToolbarColors replaces both in onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Text for the track-info dialog. fillTrackInfo writes it, onPrepareDialog reads it, and it is
     * saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog finds the field views inside it.
     */
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Scroll offset of the info dialog. It is saved from the live scroll view and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose information is being fetched. While it is non-null, a recreated activity
     * restores it and skips the one-day playlist cache.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, held so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * A URL compared by differsFromLastBadHtml; a live item with this uri skips the metadata
     * fetch. It is volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text as title, then an optional bracketed artist, album and year, then the
     * uri for remote items. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". When the title is empty, only the uri is used and no brackets are added.
     * The result is always passed through the listening_to format string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.title;

            // Without a title the uri stands in. The bracket and remote-uri steps live in the else
            // branch, so they are skipped in this case.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = "";
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the fields that are present are joined with ", ". With only an album and
                // year, for example, the suffix is " (Album, 1999)".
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
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // For remote items the uri is appended after a space, so the shared text carries a
                // link to the stream or file.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217088_activity_title);

        // The controls are inflated into the stub at runtime. A null result hides the stub so no
        // empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is only looked up when the field is still null, so a view found earlier is
        // reused.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;

        // Restores the dialog and progress state saved in onSaveInstanceState. The keys must match
        // the ones written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The activity counts as showing track info if the dialog was open or a fetch was
            // pending, and this makes the load below bypass the cached playlist.
            showTrackInfo = pendingTrackItem != null || showingTrackInfo;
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

            // These flags let a refresh that was in progress before recreation show its progress
            // again once the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnResume = false;

        // A new load is started only when the manager is not already loading, so a recreated
        // activity does not start a second load.
        if (!Audio217088_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217088_track_types,
                    R.array.Audio217088_track_files);

            if (playlistExpandable) {
                // maxAge is 0 while track info is involved, otherwise 86400000 ms (24 × 60 × 60 ×
                // 1000, one day). The manager is expected to reuse a saved playlist younger than
                // that. The result arrives as a broadcast.
                needRefreshAction = true;
                // one day, or no caching while track info is shown
                long maxAge = showingTrackInfo || showTrackInfo ?
                        0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays. The stored shuffle and repeat modes are applied, and the list is shown
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio217088/playlist_695224_674155_217088";
                Playlist.PlaylistExpander resourceBuilder = builder
                        .addTracks(this,
                                R.array.Audio217088_track_files,
                                R.array.Audio217088_track_titles,
                                R.array.Audio217088_track_descriptions,
                                R.array.Audio217088_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running. Without saved state the flags are worked out again from
            // the resources, and the result arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217088_track_types,
                        R.array.Audio217088_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If it's expanding, show progress
            if (Audio217088_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // The rotation at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the theme, because no toolbar swatch is
        // known yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The pending item is written only when present, so a restored null means no fetch was
        // running.
        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // nothing is written, and restoring yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate; this override only delegates.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Answers with the static themeHelper, checked against "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217088_activity_title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced into the action bar, or removed when shareMenuVisible is false. The
     * refresh item is kept only while a refresh action is needed, and a progress request made
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Holding the item lets showRefreshAction and hideRefreshAction expand and collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with a false flag so it can add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes, so the radio state always reflects
     * the preferences and not a playlist instance.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    // An unexpected stored repeat mode falls through to the "off" entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. The share text comes from the service's now-playing text when
     * the service is prepared, then from the playlist's current item, and finally from
     * NowPlayingText.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    // The service's placeholder text for no track is skipped, so "no track" is
                    // never shared.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // A remote current item adds its uri after the text, as buildNowPlayingText
                    // does.
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, NowPlayingText.getText(this, fallbackColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop command is sent as an intent to the service class, not called on
                    // the binder.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same place when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the call also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the mode
                // is not changed and super gets the item.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarTheme) {
        int backColor = defaultColor;

        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Scroll position, player state and current index are saved whenever the activity leaves
        // the foreground.
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to both services and registers the three receivers. Everything done here is undone in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asked for only once until onStop resets the flags. A binding that is already
        // requested or connected is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries player type 0 and the service's start action.
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is taken from bindService's return value, so a failed bind can be tried
            // again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register twice. onStop unregisters it and nulls the field.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar straight away; it is refreshed again once the service connects.
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The cache sync task is
     * cancelled and the services unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable && !Audio217088_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            // The sync task is cancelled before the cache service is unbound, so its loop stops at
            // the next item check.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes the next updateSeekBar find them again and reset the title from the
        // service.
        titleView = null;
        seekBar = null;
        // Progress is hidden because the manager's broadcasts cannot arrive while the receiver is
        // unregistered.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running when the activity is destroyed is cancelled, so its callback does
        // not show a dialog on a dead activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is refreshed according to the manager's stored status.
        // EXPANDED expands again, and SAVED reloads with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.isEnabled();

            PlaylistStatus status = Audio217088_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, previous and next act through the service when it is
     * playing this playlist; otherwise previous and next only move the local current index and
     * redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so the track index in
                    // the intent refers to it. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, the selection moves locally, and
                // nothing plays until Play is pressed.
                if (isPlayingThisPlaylist()) { // playing the shown playlist
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) { // playing the shown playlist
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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
                // The shuffle indicator toggles between the two stored modes and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, showing a toast at each step.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The fields are filled only while the dialog is marked as showing and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // A row consists of a heading, a separator line and a text view. All three are
                // shown or hidden together, so an empty field leaves no gap. The same pattern
                // repeats for album, year, stream metadata and description.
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

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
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

                        // The scroll is posted because the new text has not been laid out yet.
                        // Scrolling immediately could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The pending item was set by the context menu before showDialog was called.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                // Live streams fetch stream metadata, unless their uri equals the last failed
                // page, in which case empty metadata is shown at once.
                if (audioItem.type.isLive()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio217088StreamInfoCallback(this, audioItem));
                        trackInfoTaskRef = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // A non-live item reads tags either from a bundled asset or from its remote
                    // uri. Both tasks report to the same callback.
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new Audio217088TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTaskRef = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the uri. For example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask trackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTaskRef = trackInfoTask;
                        trackInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is dismissed with a toast.
                handler.post(new Audio217088TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving the info dialog either way clears the flag, so
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog.
                // The next request then builds and prepares it fresh. Nothing happens when no task
                // is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the dialog fields from the item and optional stream metadata. Artist, album and year
     * are always cleared, so only the title, the stream block and the description can show. An
     * info object identical to ShoutcastInfo.empty() counts as no metadata.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                // A current song title is added below the item title after a blank line, giving
                // for example "Station", an empty line, then "Now Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate. For example, online 1 selects the online string and bitrate 128
            // fills the bitrate format.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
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
     * Called when a fetch finishes. The task fields are cleared at once, and the dialog swap is
     * posted to the handler so it runs on the activity's thread even if the callback came from
     * elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTaskRef = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // True when the url is not the one whose metadata page failed last time
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to both playlists, saves it in preferences, and toasts when a message is
     * given. The menu passes null, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when its order differs from this one. When both
            // fields hold the same instance it has already been shuffled above and is not shuffled
            // a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Write-settings access is checked first. Once it is granted, setAsSoundWithPermission deals
     * with storage access.
     */
    private void setRingtone(int requestCode, int index) {
        if (canWriteSettings()) {
            setAsSoundWithPermission(requestCode, index);
        } else {
            requestSettingsPermission(requestCode, index);
        }
    }

    // Brings the service playlist in line with a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // Callers assign playlist before calling, so this compares the service list with
                // the new one. Equal lists need no index work. A list that is not the same one is
                // left in the service: the method returns without calling setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri, so that the service's track keeps its place.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so row icons show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 every time the service receives a playlist from this
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 every time the service receives a playlist from this
            // activity, as in every other hand-over here.
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) { // not playing this playlist
                return;
            }

            if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

                // The extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for other text and NullPointerException when it is
                // missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, starts the blinking
                        // time and resets progress to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared, unless it already shows the "no
                        // track" text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updateSeekBar, which sets the range and restarts the
                        // one-second progress polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so each row's state icon follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, other text is
                // blanked unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the shown one,
     * gets the stored modes, and is synced into the service. A failed load falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the same list as the old one, so the new list should go to the service.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio217088_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is saved again at once through the manager.
                    savePlaylist();

                    if (isPlaying) { // is the service playing this playlist?
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If playback of this list is paused, the time stops blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so one is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio217088_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaying) { // is the service playing this playlist?
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Only an expansion failure changes the UI, by hiding the refresh progress.
                    // The status extra must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Reconciles cache entries with the playlist and player on a background thread. It reports
     * whether anything changed, so onPostExecute can redraw the list on the UI thread.
     */
    final class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDelete();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    // For a different playlist, the empty item stands in for the current track, so
                    // current-track matching is not expected to match any row.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // Cancellation is checked before each item, so onStop's cancel stops the loop
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // A complete entry keeps its flag only when auto-delete is on and
                                // a file exists at the path getFilePath gives. In every other case
                                // it is marked incomplete.
                                if (cacheItem.complete && !(autoDelete && (cacheService != null && url != null
                                        && url.length() > 0 && new File(cacheService.getFilePath(url)).exists()))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued entry starts downloading, but
                                // only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!samePlaylist || !sameTrack) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped player leaves its state
                            // unchanged.
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no current track, so only the complete
                    // flags are checked.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete && !(autoDelete && (cacheService != null && url != null
                                        && url.length() > 0 && new File(cacheService.getFilePath(url)).exists()))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf either returns a constant or
     * throws, so the fallback below runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The fallback order matches
     * loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint, so the icon set earlier stays in place.
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the mode
     * so loadRepeatMode and the menu see it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.LOAD", null,
                this, Audio217088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217088_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.SAVE", null,
                this, Audio217088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217088_playlist.json");
        // The playlist is handed over through the manager's static slot before the intent starts,
        // so the manager finds it when it handles SAVE.
        Audio217088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the path and the stored modes. It then
     * asks the manager to expand it from the four resource arrays and save the result. The request
     * uses the application context, and progress stays shown until PLAYLIST_EXPANDED or an error
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217088_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio217088/playlist_695224_674155_217088";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio217088_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217088_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217088_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217088_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217088_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217088_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds the long-press menu. Each entry's item id is the list position and its group id
     * chooses the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, and notification and alarm only when
        // their flags allow.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the menu choice: the item id is the list position and the group id the action.
     * Groups that match no case go to super, and an item id of -1 also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isProcessed;
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // The group number doubles as the request code that the permission steps
                        // carry through. 1, 2 and 3 map to ringtone, notification and alarm in
                        // setAsSoundWithPermission and onRequestPermissionsResult.
                        setRingtone(1, position);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setRingtone(2, position);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setRingtone(3, position);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Shares the text built for the chosen item, not for the playing one, or
                        // shows a toast when the item or playlist is missing.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);

                            if (item1 != null) {
                                String nowPlaying = buildNowPlayingText(item1);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, fallbackColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            currentItem.type.isLive();
                            // Setting the pending item before showDialog matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackItem = currentItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable()
                                && !itemToDownload.type.isLive()) {

                            // Downloads go through the bound cache service when available,
                            // otherwise through a DOWNLOAD intent. This group sets autoplay to
                            // true and group 12 to false.
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        itemToDownload.uri);
                                downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable()
                                && !itemToDownload.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        itemToDownload.uri);
                                downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);

                        if (itemToCancel != null) {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service is playing.
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restarting the current track seeks the player to 0 as well as resetting
                        // the stored cache progress. Another track only gets its cache progress
                        // reset, and only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem itemToRemove = playlist.getItem(position);

                        if (itemToRemove != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when unbound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(itemToRemove.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        itemToRemove.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            isProcessed = true;
        } else {
            isProcessed = super.onContextItemSelected(item);
        }

        return isProcessed;
    }

    /**
     * Makes the position current, hands the playlist to the service and sends a play intent with
     * that index. An item must exist at the position in the adapter and the service must be known;
     * otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling titleView makes the next updateSeekBar refresh the title for the new track.
            titleView = null;
            // If the service was started but not yet bound, the same intent is used to bind, and
            // onServiceConnected later refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the adapter once and later only gives it the new playlist. It scrolls to the
     * position savePosition stored, and carries out a pending start on track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217088));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());

                // The pending start plays track 0 only when the service is stopped, or paused on a
                // different list, so it does not interrupt playback of this list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. refreshList reads the row back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Records the pending request, then makes sure storage write access is granted. If it is not,
     * it shows a rationale first or asks directly. If it already is, it sets the sound at once and
     * clears the pending request.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel and any other button clear the pending request, and OK
                                // asks the system for the permission under the stored code.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        handlePermissionRequestResult();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio217088.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handlePermissionRequestResult();
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 select ringtone, notification and alarm; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            handlePermissionRequestResult();
        }
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. The answer comes back in onActivityResult under REQUEST_STORAGE_CHECK.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                handlePermissionRequestResult();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                                startActivityForResult(intent, REQUEST_STORAGE_CHECK);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handlePermissionRequestResult();
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        handlePermissionRequestResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no usable result code, so the permission is checked again. If
        // it is granted and a request is still recorded, the flow continues with storage access.
        if (requestCode == REQUEST_STORAGE_CHECK) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                handlePermissionRequestResult();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a telephony device. Only then is the item, folder and sound type sent to
     * SetRingtoneService. Each failed check shows a toast naming the sound type or the problem.
     */
    private void setAsSound(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLive()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", audioItem);
                setIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is enabled only
     * when the service is playing this playlist, and one-second polling starts while it plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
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
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the one
                        // playing. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
     * Turns a RingtoneManager type into its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when it is this playlist. Exactly one of the play and pause buttons
        // is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Is Playlist set and playing the same playlist?
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Any remembered request is dropped, so a menu built later starts without progress.
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no view is found, so the saved state keeps the title.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // device, gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        // Empty messages show nothing. Otherwise the single toast is reused, so quick presses
        // replace the text instead of stacking toasts.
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

    private boolean canWriteSettings() {
        // Before Android M there is no per-app write-settings grant, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this));
    }

    /**
     * A value of -1 takes the active tint from the toolbar theme's text colour, if the theme
     * attribute is set. Any other value is used directly. The inactive tint is derived from the
     * theme and the active tint. Transport buttons and times get the active tint, and the shuffle
     * and repeat indicators the inactive one until their own updates recolour them.
     */
    private void applyToolbarColors(int specifiedToolbarColor) {
        if (specifiedToolbarColor == -1) {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, colorTheme));
            }
        } else {
            activeColor = specifiedToolbarColor;
        }
        inactiveColor = activeColor;

        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, colorTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void handlePermissionRequestResult() {
        // -1 in both fields marks that no ringtone request is pending.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
}
