/*
 * An Android activity that lists a playlist of audio tracks and drives a bound AudioService
 * through Intents, with a control bar of buttons, a seek bar and elapsed and total time labels.
 * The playlist comes from resource arrays: it is built directly in onCreate, or, when it is
 * expandable, it is loaded or expanded by the Audio217110_PlaylistManager service. Broadcasts from
 * that manager put the result into the adapter and the player service. onStart binds the player
 * and cache services and registers three broadcast receivers, and onStop undoes each of these
 * steps. Shuffle and repeat modes are stored in shared preferences and copied to both the local
 * and the service playlist. A long press on a row opens a context menu that starts track-info
 * lookups shown in managed dialogs, sharing, caching through AudioCacheService, or setting a
 * ringtone after a write-settings and storage permission flow.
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
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for the PlaylistAdapter, so every user action in the list and the controls
 * ends up in this class.
 */
public class Audio217110 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle: the progress
     * dialog (3) starts the lookup when it is prepared, and the info dialog (2) shows the result
     * once showTrackInfo has filled the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean defaultEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the next onServiceConnected or setupAdapter call starts track 0 and clears it, so
     * a play request made before the service or list is ready is not lost.
     */
    private boolean pendingPlay;
    /**
     * Set by showRefreshItem when the refresh menu item does not exist yet; onCreateOptionsMenu
     * replays the progress once the item is created, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retained;
    /**
     * bound is set only by onServiceConnected; binding marks a bind call in flight, so onStart
     * does not bind a second time while the first connection is still pending.
     */
    private boolean bound;
    private boolean binding;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected; with the constructor defaults only Share is offered.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar Share item is kept as an always-shown
     * action or removed.
     */
    private boolean shareInMenu;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (track position) hold a
     * ringtone request across the system write-settings screen and the runtime permission dialog;
     * -1 in both means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * Display rotation captured in onCreate; it stays -1 if the default display cannot be
     * obtained.
     */
    private int rotation;

    /**
     * Id handed to NowPlayingText.getText to build the fallback share text when no track
     * description is available.
     */
    int nowPlayingId;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    /**
     * A single Toast is reused by showToast, so quickly repeated shuffle or repeat changes replace
     * the text of the visible toast instead of queueing new ones.
     */
    private Toast toast;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheLoader cacheLoader;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation pass belongs to this activity at a time.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and onStart tries
     * again next time.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Both colours start from the same constant and are replaced by applyToolbarColors, first with
     * theme colours from onCreate and later with the toolbar swatch text colour.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Alternates on every blinkIt run to hide and show the elapsed-time label.
     */
    private boolean blinkVisible;
    /**
     * blinkIt is a field initializer declared further down, but Java runs all instance
     * initializers before the constructor body, so the runnable already exists when the controller
     * receives it here.
     */
    private BlinkController blinkController;
    /**
     * Created on the thread that constructs the activity; dialog work is posted through it so that
     * it runs on that thread even when a track-info callback arrives from elsewhere.
     */
    private final Handler handler = new Handler();

    static {
        defaultEnabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the initial state: nothing pending (-1 indices), no service bound, no track playing,
     * STREAM player type, and only the share actions allowed.
     */
    public Audio217110() {
        super();
        pendingPlay = false;
        bound = false;
        binding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareInMenu = true;
        pendingType = -1;
        pendingIndex = -1;
        nowPlayingId = -1;
        playerType = PlayerType.STREAM;
        activeColor = -536870913;
        inactiveColor = -536870913;
        blinkVisible = false;
        blinkController = new BlinkController(blinkIt);
        rotation = -1;
        toast = null;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play needs a connected service: it gives the service the local playlist, resets the
            // start position to 0 and sends the PLAY action with the local current index, or 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                startService(new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass())
                        .putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0));
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing some other playlist (or is absent), Previous only moves
            // the local selection and redraws the rows; when it is playing this playlist, the
            // service's own playlist is moved through the PREVIOUS action instead.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // isPlayingThisPlaylist returned true, which guarantees audioService is not null
                // here.
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.next) {
            // Same split as Previous: advance the local list as a MANUAL step, or ask the service
            // to skip when it is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between only two states: SEQUENTIAL becomes SHUFFLE, and any
            // other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // showing the matching toast.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track-info lookup and dialog state, the status line and the refresh flags, so
     * that onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is parcelled so onPrepareDialog can start the
        // lookup again after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The scroll offset is read from the live ScrollView only while the info dialog is open;
        // otherwise the key is not written and onCreate reads back 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and the list, restores the saved state, and then either builds the
     * playlist now or hands loading to the playlist manager service; the playlist does not exist
     * until one of those paths completes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Playlist.PlaylistExpander expander;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217110_activity_title);

        // The control bar is inflated into a stub; passing -1 (View.NO_ID) keeps the inflated
        // root's own layout id rather than assigning a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility often.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Song List
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are not expected to change the RecyclerView's own size, which lets it skip full
        // relayouts when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the current state of things, before state was lost on a config change
        boolean pendingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a non-null statusText is shown again straight
        // away, so the title line survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Records whether a track-info lookup was under way, which below picks the playlist
            // cache age.
            pendingTrackInfo = pendingTrackItem != null;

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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlay = false;
        // While the manager service is not already loading a playlist, this activity decides
        // whether it can build the list itself or must ask the service.
        if (!Audio217110_PlaylistManager.isLoading(this)) {
            // Playlist loading is not in progress
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217110_track_types, R.array.Audio217110_track_files);
            // A list that cannot be expanded is built on the spot from the four resource arrays,
            // so the adapter can be set up without waiting for a broadcast.
            if (!playlistExpandable) {
                // Build Playlist
                expander = new Playlist.PlaylistExpander(this);
                // The path joins to "Audio217110/playlist_695224_674155_217110"; expandPlaylist
                // builds the same path, and the two must stay identical.
                expander.path = "Audio217110/playlist_" + "695224" + "_" + "674155" + "_" + "217110";
                expander = expander.addTracks(this,
                        R.array.Audio217110_track_files, R.array.Audio217110_track_titles,
                        R.array.Audio217110_track_descriptions, R.array.Audio217110_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the saved preferences, so a freshly built list keeps the
                // user's last shuffle and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupAdapter();
            } else {
                // Load/Expand/Save Playlist
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it is passed to the manager as the
                // maximum age of the stored playlist file.
                long serviceExpiry = 86400000L; // 1 day
                // A track-info dialog that is open or pending pins the expiry to 0 instead of one
                // day.
                if ((showingTrackInfo) || (pendingTrackInfo)) {
                    // If we're in the middle of getting info on a track, don't force a full refresh
                    serviceExpiry = 0L;
                }
                loadPlaylist(serviceExpiry);
            }
        } else {
            // Playlist loading is in progress
            if (savedInstanceState == null) {
                // On a fresh launch while loading is already in progress, expandability is
                // recomputed from the resources; after recreation the restored flags are kept.
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio217110_track_types, R.array.Audio217110_track_files);
                playlistExpandable = needRefresh;
            }
            // The refresh progress is shown only while the manager is really expanding, not just
            // loading a saved file.
            if (Audio217110_PlaylistManager.isExpanding(this)) {
                // Really expanding, go and show progress to user
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colours from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode playerShuffleMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                playerShuffleMode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                int itemId = R.id.shuffle_mode_on;
                if (playerShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                // An unrecognised repeat mode ticks "off", the same entry as OFF.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, configures Share and keeps the Refresh item only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so Share sits in the toolbar rather than in
                // the overflow menu.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured so showRefreshItem can expand it later; progress requested
        // before the menu existed is started now through startProgressPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches menu choices; items this switch reports as unhandled still go to the superclass
     * through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text is built in stages: from the service's now-playing text when the
                // service is prepared, with the URI appended for remote items; otherwise from the
                // local current item through describeTrack; and as a last resort from
                // NowPlayingText.
                String trackTitle = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    trackTitle = audioService.getNowPlayingText();
                    // An empty text or the no_track placeholder is not worth sharing, so it is
                    // reset to empty and may be replaced by the fallback below.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // For a remote item the URI is appended after a space, or stands alone when
                    // there is no title, e.g. "listening to Song" becomes that text plus " " plus
                    // the stream URI.
                    if ((item2 != null) && (item2.isRemote())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " " + item2.uri;
                        } else {
                            trackTitle = item2.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, NowPlayingText.getText(this, nowPlayingId));
                }
                // Sharing goes through a plain-text SEND intent; the system lets the user choose
                // the receiving app.
                Intent postIntent = new Intent("android.intent.action.SEND");
                postIntent.setType("text/plain");
                postIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(postIntent);
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                isHandled = true;
                break;
            // Shuffle choices report false, so the superclass also receives the item after the
            // mode has been changed here.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            // Repeat choices are applied only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // Refresh first stores the scroll position, then asks the manager to rebuild the
            // playlist from resources; the new list arrives later through PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            default:
                isHandled = false;
        }

        return (isHandled) || (super.onOptionsItemSelected(item));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217110_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared ParentChecker for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means the swatch has no background colour, in which case the control bar keeps its
     * current background; the text colour is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout musicControls;

        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * -1 takes the active colour from the toolbar theme's text colour; any other value is used as
     * given. If the theme attribute resolves to 0, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveStyle(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        // The inactive colour defaults to the active one and is replaced by the theme's secondary
        // text colour, which is derived with activeColor as input.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveStyle(this, toolbarThemeId),
                    activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them once the modes are known.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request code is the pending type (1, 2 or 3) that requestStoragePermission passed; only
     * the first grant result is checked, and an empty result counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        case 1: // Ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // 1 and 2 are the values of RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION,
                // so they are passed through unchanged, while 3 has to be mapped to TYPE_ALARM.
                setRingtone(pendingIndex, 1);
            }
            break;

        case 2: // Notification
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingIndex, 2);
            }
            break;

        case 3: // Alarm
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, whether it was granted, refused or
        // belonged to another request code.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen; the result code is ignored and the real state is checked through
        // canWriteSettings.
        case 50: // Write system settings
            if (canWriteSettings()) {
                // When write access is granted and a request is still pending, the flow continues
                // to the storage step; a refusal drops the request.
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each context entry was added with the track position as its item id and the action as its
     * group id, so the id gives the track and the group gives the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled;
        int trackIndex;
        Intent intent;

        // An id of -1 carries no track and is left to the superclass.
        if ((trackIndex = item.getItemId()) != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Set As Ringtone
                if (ringtoneAllowed) {
                    // Ringtone actions need two grants, in this order: system write-settings
                    // access first, then storage permission, after which setRingtone runs.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Set As Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Set As Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // Share builds the text from the chosen row, falls back to NowPlayingText when
                    // the description is empty, and shows a toast instead when the item or the
                    // playlist is missing.
                    String title = "";
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        intent = null;
                        if (item2 != null) {
                            title = describeTrack(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        NowPlayingText.getText(this, nowPlayingId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Cache and play: only downloadable, non-live items qualify. When the cache service is
            // not bound yet, a DOWNLOAD intent with AUTOPLAY true is started so the service
            // performs the download when it comes up.
            case 11:
                // Cache File and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Enqueue the action, we'll handle it later, when service finishes starting
                                intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Same as group 11 but with autoplay off, both on the direct call and in the queued
            // intent.
            case 12:
                // Cache File
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                // Enqueue the action, we'll handle it later, when service finishes starting
                                intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancel only works on a bound cache service; unlike the other cache actions nothing
            // is queued when the service is absent.
            case 13:
                // Cancel Download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen row through playTrack.
            case 14:
                // Play File
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play File and Delete Cache
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is playing this playlist and the chosen row is its
            // current track; for any other row nothing happens.
            case 16:
                // Select File
                if ((audioService != null) && (playlist != null)) {
                    boolean isChanged = false;
                    boolean sameMedia = playlist.isSameAs(audioService.getPlaylist());
                    if (sameMedia) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            isChanged = true;
                        }
                    }
                    if (isChanged) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass())); // Pause
                    }
                }
                break;
            // Stop follows the same rule as group 16: only the current track of the playlist the
            // service is playing can be stopped.
            case 17:
                // Stop File
                if ((audioService != null) && (playlist != null)) {
                    boolean isChanged = false;
                    boolean sameMedia = playlist.isSameAs(audioService.getPlaylist());
                    if (sameMedia) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            isChanged = true;
                        }
                    }
                    if (isChanged) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass())); // Stop
                    }
                }
                break;
            // Reset rewinds the current track to 0 and also clears its stored cache progress; for
            // any other row only the cache progress is cleared, which needs the cache service. The
            // list is redrawn whenever either happened.
            case 18:
                // Reset File
                if ((audioService != null) && (playlist != null)) {
                    boolean isChanged;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        isChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        isChanged = true;
                    } else {
                        isChanged = false;
                    }
                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the cached file directly when the cache service is bound, or queues a
            // DELETE intent so the service does it on start.
            case 19:
                // Delete Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Enqueue the action, we'll handle it later, when service finishes starting
                            intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass's answer directly and skip setting
                // isHandled.
                return super.onContextItemSelected(item);
            }
            isHandled = true;
        } else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds the long-press menu for one row; the row position becomes every entry's item id,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu; a missing item still gets the generic header, but
        // no Track Info entry.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices that isPhone treats as having a
                // phone radio.
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to an adapter position, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Binds the player and cache services and registers the three receivers; onStop releases each
     * of them, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;
        Intent intent;

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag prevents a second bind while a connection is still pending; the START
        // intent also carries player type 0.
        if ((bound == false) && (binding == false)) {
            binding = true;
            intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null,
                    this, AudioService.class)
                    .putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver field is null only while unregistered, which keeps registerReceiver and
        // unregisterReceiver in matching pairs.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast." +
                            "PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast." +
                    "PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast." +
                    "PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast." +
                    "PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast." +
                    "ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called before the player service connects, so the seek bar usually starts disabled;
        // onServiceConnected runs setupSeekBar again once the service is available.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position and selection each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, stops the cache pass,
     * unbinds, unregisters, and drops cached views so the next lookup finds them fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio217110_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bound) {
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView is cleared so setupSeekBar re-reads the now-playing title after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A running track-info lookup is cancelled here so that its callback does not act on a
     * destroyed activity.
     */
    @Override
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
     * When coming back from the stopped state, an expandable playlist is refreshed according to
     * the manager's stored status: EXPANDED runs expansion again, SAVED reloads with the one-day
     * age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217110_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    /**
     * The text is also kept in statusText, which onSaveInstanceState stores so the line can be
     * restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered and replayed from onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            // Refresh menu item hasn't been created yet, start the progress once it is
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Connection to the player service: it takes the service from the binder, enables the seek
     * bar, and reconciles the local and service playlists before applying the stored modes to the
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            bound = true;
            setupSeekBar();
            // A paused player should show a steady time label, so blinking is stopped at connect
            // time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service gets the local list without autostart. If the service already
                // holds the same media, the activity adopts the service's instance so both share
                // one current index and one order, and the adapter is repointed. A different
                // playlist in the service is left as it is.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A play requested before the service was bound starts here with the first track.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    /**
     * On connect, the cache service loads this activity's cache index file, and then a
     * CacheSyncTask compares the cache records with the playlist and the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio217110_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio217110.this;
            cacheSyncTask.execute();
        }

        // cacheService itself is not cleared on disconnect, only the bound flag and the loader.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Mirrors player broadcasts in the control bar and the list, but only while the service is
     * playing this activity's playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            AudioService.PlaybackState state;
            String stateName;
            int position;
            String title;
            String message;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf accepts nothing else.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped: the seek bar and time are reset, the play button is shown and the
                    // time label blinks; a real track title is cleared, while the no_track
                    // placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the new title is shown along with the pause button, and the
                    // position resets to 0:00 while the time label blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: setupSeekBar picks up the duration and starts the once-a-second
                    // progress polling.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row of the current track
                // reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // setupSeekBar takes from getDuration.
                if (seekBar != null) {
                    position = intent.getIntExtra(
                            "com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. While the player is stopped, a new
                // title blanks the line whenever a real title is showing, matching the Stopped
                // case above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, keeps the saved modes, and is pushed to the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needsUpdateSvcPlaylist;
            String action;
            Playlist loadedPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            String status;

            needsUpdateSvcPlaylist = true;
            action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left out of the final hand-over when there is none, or when it
                // holds a non-null playlist with different media; because a missing service always
                // clears the flag, the later call on audioService cannot see null.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    needsUpdateSvcPlaylist = false;
                }
                // The modes are read before the playlist is replaced, so the user's stored choices
                // override whatever modes the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio217110_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once, so the stored file carries the modes
                    // just applied.
                    savePlaylistFile();
                    if (needsUpdateSvcPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    needsUpdateSvcPlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio217110_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsUpdateSvcPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the refresh progress; other error statuses
                // leave the screen unchanged.
                status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. Otherwise the service's list
        // is compared with the field playlist, which the receivers have already set to newPlaylist
        // before calling. If they differ and the media differ too, the method returns early and
        // the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.sync();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: the service index is 3 but the playing
                    // item now sits at 5, so indexOf returns 5 and newPlaylist is set to 5.
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || (!AudioItem.areSame(svcPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied so that savePreferences later stores what the service
                // is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player state;
     * it returns a Boolean telling whether any record changed. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio217110 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged;
            boolean isCached;
            int size;
            boolean isKeepCached;
            boolean isAutoDownload;
            boolean isSame;
            AudioItem item;

            isChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When isKeepCached is false the file check below is skipped, so fileExists stays
                // false and every complete record is marked incomplete.
                isKeepCached = CacheSettings.isAutoDelete();
                isAutoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item is used, so that no
                    // row counts as the current track.
                    isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSame) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int index = 0;
                    size = activity.playlist.size();
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass between rows.
                    while ((index < size) && (!isCancelled())) {
                        AudioItem item2 = activity.playlist.getItem(index);
                        if (item2 != null) {
                            String uri = item2.uri;
                            boolean isCurrentTrack = item2.isSameAs(item);
                            isCached = activity.cacheService.hasItem(uri);
                            if (isCached) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (isKeepCached && activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(uri);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(uri, false);
                                        isChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued record starts downloading,
                                // provided its item is downloadable and not live.
                                if ((isAutoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item2.isDownloadable()) && (!item2.type.isLive())) {
                                        activity.cacheService.download(item2.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming for a track that
                                    // is no longer current is reset to STOPPED.
                                    if ((!isSame) || (!isCurrentTrack)) {
                                        // Marked as playing or streaming but no longer the current track
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Either case counts as a change,
                            // so the list is redrawn after each pass that finds an active current
                            // track.
                            if ((isSame) && (isCurrentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    size = activity.playlist.size();
                    for (int i2 = 0; (i2 < size) && (!isCancelled()); i2++) {
                        AudioItem item2 = activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String uri = item2.uri;
                            isCached = activity.cacheService.hasItem(uri);
                            if (isCached) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (isKeepCached && activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(uri);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(uri, false);
                                        isChanged = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged;
            RecyclerView.Adapter adapter;

            isChanged = (Boolean)result;
            // The list is redrawn only when the pass finished without being cancelled and changed
            // something.
            if ((!isCancelled()) && (isChanged)) {
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Decides whether the Refresh menu item is kept; it is set when the playlist has to come from
     * the manager.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays call for a playlist the manager must load or expand rather
     * than one built in place; onStop saves such a list.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * isNewHtml returns false for this URI, which makes live-stream lookups skip metadata fetching
     * and show the basic info at once; it is volatile and kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the dialog content filled by showTrackInfo and read by
     * onPrepareDialog; they are saved so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private String statusText;
    /**
     * Inflated in onCreateDialog for the info dialog; onSaveInstanceState reads its scroll
     * position from it.
     */
    private View trackInfoView;

    private int swatchColor;

    /**
     * The seek bar is enabled only while the service is playing this playlist. Once the player is
     * prepared, its maximum is the duration, and position or duration values of -1 show as 0:00.
     * While playing it also starts progressUpdater.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is re-read only when titleView was cleared, which happens in
                    // onStop and playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        // Polling starts one second later and progressUpdater keeps rescheduling
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a fresh listener that replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes made in code
                        // through setProgress arrive with fromUser false and are ignored here.
                        if ((!fromUser) || (audioService == null)) {
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the player position once a second: the seek bar and time label are updated, and the
     * task posts itself again only while playing, so polling ends when playback stops or seekBar
     * is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible; the BlinkController
     * decides when runs happen.
     */
    private Runnable blinkIt = new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Reads the shuffle mode from the private "AudioActivity" preferences file, with SEQUENTIAL as
     * the default. The playlist, service and hard default fallbacks are reached only when
     * preferences cannot be obtained and preferenceMode stays null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode preferenceMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (preferences != null) {
            preferenceMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode mode = preferenceMode;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local list, then to the service's list, then to the indicator and
     * preferences. The local list is reshuffled every time SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
            boolean isChanged = false;
            // The service's list is reshuffled only when its order differs from the local list per
            // hasSameOrder, or when there is no local list.
            if (svcPlaylist != null) {
                svcPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        // The service's list is reshuffled only when it does not match the local
                        // list per hasSameOrder(), or when there is no local list.
                        if (!svcPlaylist.hasSameOrder(playlist)) {
                            isChanged = true;
                        }
                    } else {
                        isChanged = true;
                    }
                }
                if (isChanged) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty messages are dropped; otherwise the shared toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Reads the repeat mode from the same preferences file as getShuffleMode, with OFF as the
     * default and the same fallbacks when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode preferenceMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (preferences != null) {
            preferenceMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode mode = preferenceMode;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode goes to the service first, then to the local playlist, the indicator and
     * preferences, so a later getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable to the active colour; SEQUENTIAL and unknown
     * modes reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the normal icon, whose final
     * colour is the SRC_IN filter with activeColor; OFF and unknown modes use the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The label is looked up once and cached; nothing is done when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button is shown only when playback is on and it is this playlist playing; in every
     * other case the play button is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonVisibility = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                buttonVisibility = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonVisibility) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonVisibility) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist; then restores the
     * scroll position that savePreferences stored under "listIndex".
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217110));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending play starts track 0 only when the player is stopped, or is paused on other
            // media; a pause on this playlist is left to be resumed.
            if (pendingPlay && (playlist != null) && (audioService != null)) {
                boolean sameMedia = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameMedia)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), with the
     * playlist's player state and current index, in the activity-private preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The manager reads the playlist from its static current slot, so the slot is filled before
     * the SAVE action is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.SAVE",
                null, this, Audio217110_PlaylistManager.class)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                        "Audio217110_playlist.json");
        Audio217110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * serverFileMaxAge is the age limit in milliseconds.
     */
    private void loadPlaylist(long serverFileMaxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.LOAD",
                null, this, Audio217110_PlaylistManager.class)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                        "Audio217110_playlist.json")
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        serverFileMaxAge);
        startService(intent);
    }

    /**
     * Hands the manager an expander without tracks, using the same path and current modes as
     * onCreate; the four resource array ids let the manager add the tracks itself. The local
     * variable shadows the field, which changes only when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                Audio217110_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217110/playlist_" + "695224" + "_" + "674155" + "_" + "217110";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();

        Audio217110_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217110_track_files)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217110_track_titles)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217110_track_descriptions)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217110_track_types)
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217110_playlist.json")
                .putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The item whose info is being fetched; it is null when no lookup is pending, and
     * onPrepareDialog reads it when the progress dialog is shown.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup in flight, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Fills in the track info fields and shows the track info dialog in place of the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // The lookup is finished, so its task and pending item are cleared before the dialog swap
        // is posted.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    if ((shoutcast == null) || (shoutcast == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream data, the song title goes under the track title after a
                        // blank line, and the stream text lists online status, current and unique
                        // listeners, peak, max and bitrate, one per line.
                        String lf = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (shoutcast.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lf
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lf
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lf
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog returns
                    // early without it.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; e.g. when lastBadHtml equals the
     * stream's URI, the live lookup is skipped.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs once; after that the system calls onPrepareDialog on each
     * show, which is where the content is filled or the lookup started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDlg;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case GETTING_TRACK_INFO_DIALOG_ID:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog creates it anew and onPrepareDialog starts a fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                });
                return progressDlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it fills each section and hides a section's heading, rule and text when
     * its value is empty; for the progress dialog it starts the lookup that matches the item's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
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
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a post, after the dialog has been laid out,
                    // so the restored position is not overwritten by layout.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrackItem;
            // With nothing pending, the progress dialog is removed and a toast shown on a later pass
            // of the handler.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio217110TrackInfoErrorRunnable(this));
                }
            } else {
                // Live streams with a new URI get a MetadataTask whose callback fills the stream
                // section; when the URI equals lastBadHtml the basic info is shown at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio217110StreamInfoCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback = new Audio217110TrackInfoCallback(this, item);

                    // Assets are opened under the playlist folder when one is set, e.g. folder
                    // "music" and uri "a.mp3" give "music/a.mp3"; any other item goes to
                    // RemoteInfoTask with its URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    /**
     * True while the info dialog is open; onPrepareDialog skips filling the dialog when it is
     * false.
     */
    boolean showingTrackInfo;

    /**
     * The OK and Cancel buttons share one listener, which tells them apart through the which
     * argument; cancelling outside the buttons goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks whether to open the system write-settings screen; the
     * positive answer launches it with request code 50, handled in onActivityResult, and any other
     * answer drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is pointed at this app through a package: URI for
                        // its package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * With storage already granted, the ringtone is set immediately; otherwise either a rationale
     * dialog or the system request runs, with the type as request code, which
     * onRequestPermissionsResult reads back.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio217110.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
            case 1: // Ringtone
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification Sound
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm Sound
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no separate user grant, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; any other phone type, and also a missing telephony
     * manager, counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telManager == null) || (telManager.getPhoneType() != 0)); // Has a phone radio
    }

    /**
     * Requires mounted external storage. Live streams are refused, and a ringtone (as opposed to a
     * notification or alarm sound) needs a phone; accepted requests go to SetRingtoneService with
     * the item, folder and type, and its result arrives as a broadcast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String typeVal = ringtoneTypeName(type);
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, typeVal),
                                Toast.LENGTH_LONG).show();
                    } else if ((isPhone()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Audio217110.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeVal = ringtoneTypeName(type);
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, typeVal),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event", the lowercased type name with an "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; every caller in this class passes the
     * ringtone, notification or alarm type, and any other value throws.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, e.g. title "Song", artist
     * "Band" and no album or year gives "Song (Band)". Remote items get their URI appended, a
     * track without a title falls back to the URI alone, and the result is always wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                result = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets the local index first and reads the row through the adapter; a null row stops here
     * without contacting the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            // Do not start a track when the item isn't valid
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The service receives the playlist and the index in a PLAY intent. titleView is
            // cleared so setupSeekBar reloads the title, and an unbound service is bound with the
            // same intent.
            Intent intent = new Intent(audioService.getPlayAction(),
                                   null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!bound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The shared guard for the control bar: true only when the service and the playlist both exist
     * and the service holds the same media.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null &&
                         playlist != null &&
                         playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

}
