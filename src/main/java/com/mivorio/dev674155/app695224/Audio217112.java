/*
 * Runs an audio player screen: a playlist in a RecyclerView, play, pause, seek, shuffle and repeat
 * controls driven through a bound AudioService, and a bound AudioCacheService that tracks
 * downloaded tracks. The playlist is built inline from the track resource arrays, or, when those
 * need expanding, loaded, expanded and saved by Audio217112_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist. onStart binds both services and registers
 * three receivers, and onStop saves the playlist, cancels the cache sync and undoes the binds and
 * registrations, so code reached from callbacks checks audioService, cacheService and the cached
 * views for null. Service broadcasts update the buttons, seek bar and blinking time. Row context
 * menus lead to sound setting behind permission steps, sharing, downloads and a track info dialog
 * filled by background fetches.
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
import android.content.res.Resources;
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
 * Serves as the control buttons' click listener and as the adapter's row-click and context-menu
 * listener, so playlist rows and controls both route back into this instance. The fields below are
 * state shared by lifecycle callbacks, the two service connections and the broadcast receivers.
 */
public class Audio217112 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Last text written to the track title view by setStatusText. It is saved under StatusText,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track message
     * to decide whether to blank the title.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    /**
     * The no-argument Handler attaches to the looper of the constructing thread, here the main
     * thread. showTrackInfo and the info-fetch failure paths post to it so that dialog removal and
     * toasts run as separate main-loop messages.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called and cleared in onStop, so onStart does
     * not issue a second bind while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only then.
     * The value is saved and restored under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private boolean shareMenuVisible = true;
    /**
     * Set when dialog 2 is about to open and cleared by its OK button or by cancelling it.
     * onPrepareDialog fills the dialog only while this is true, and onSaveInstanceState reads the
     * dialog's scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Records a request to start the refresh animation made before the options menu existed.
     * onCreateOptionsMenu starts the animation when it finds this set, and stopRefreshAnimation
     * clears it.
     */
    private boolean progressPending;
    /**
     * While false, the matching notification, alarm or ringtone entries are left out of the row
     * context menu, and onContextItemSelected ignores their groups.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * Gates the share entry (group 4) in the row context menu and its handler.
     */
    private boolean shareEnabled = true;
    private boolean retainingInstance;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    private MenuItem repeatMenuItem;
    /**
     * Track whose info is being fetched for dialog 3. It is set before showDialog(3), and the
     * metadata callback compares against it to drop stale results. It is cleared when info is
     * shown, the fetch fails or the progress dialog is cancelled. It is parcelled into the saved
     * state so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Texts for the info dialog sections. A null or empty value hides that section in
     * onPrepareDialog. Each is saved and restored under its own key so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and nulled once a result is shown.
     */
    TrackInfoTask infoTask;

    /**
     * Background of the music controls once a toolbar swatch arrives.
     */
    private int toolbarColor;
    /**
     * Color of the play, pause, previous and next icons, the title and the time texts, and of the
     * active shuffle and repeat indicators. applyToolbarColors replaces it.
     */
    private int defaultIconColor = -536870913;
    /**
     * Color of the inactive shuffle and repeat indicators. It is derived from the toolbar theme's
     * secondary text color, with defaultIconColor as the fallback.
     */
    private int accentColor = -536870913;

    /**
     * Display rotation read at the end of onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Result of Playlist.isExpandable for the track arrays. It selects between building the
     * playlist inline and loading, expanding and saving it through Audio217112_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * Set in cacheConnection.onServiceConnected. CacheSyncTask and the download, progress and
     * delete actions use it when present.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Holds the bindService result from onStart. It is cleared on disconnect or in onStop, so a
     * failed bind is tried again on the next onStart.
     */
    private boolean cacheBound;
    /**
     * When set, track 0 is started once both the list and the service are ready, from
     * onServiceConnected or refreshPlaylistView. onCreate clears it.
     */
    private boolean pendingProgressReset;
    private CacheLoader cacheRequest;

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's
     * instance, and PlaylistManagerReceiver with the manager's, so code should reread this field
     * rather than hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Passed to NowPlayingText.getText to build the share fallback text.
     */
    int defaultTitleRes = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context menu groups) and row
     * index waiting on a permission. -1 means nothing is pending. Together they carry the request
     * across the storage permission dialog and the system write-settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Visibility the next blink tick applies to the current time text. It flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * While running, it toggles the current time text between visible and invisible to mark paused
     * playback. Paused starts it. Preparing, Playing and Stopped stop it and set the text back to
     * visible, so a stop does not leave the time hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles until setCurrentTime has looked up the time view.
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

    // a live stream whose metadata could not be read; not retried
    volatile String lastBadHtml;

    /**
     * RecyclerView reports -1 for a row with no position, and negative indexes are ignored. Any
     * other row is started through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same condition setRingtone checks
            // before setting a ringtone.
            if (ringtoneEnabled && hasPhoneService()) {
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


    /**
     * Updates the seek bar and elapsed time from the service once, then reposts itself after 1000
     * ms while the service reports playing, so the loop ends on its own after a pause or stop.
     * onStop nulls seekBar, which also ends it, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and that is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no local playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist the cursor moves locally and the list is
                // redrawn to show the new current row. With no playlist at all an error toast is
                // shown.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The toggle reads the stored mode, the same source the menu and indicator use.
                // SEQUENTIAL becomes SHUFFLE, and any other value becomes SEQUENTIAL.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and
                // toasts the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * Connection to AudioService. On connect it takes the service object from the binder's service
     * field, refreshes the seek bar, resumes blinking for a paused service and reconciles the
     * activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).service.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused at bind time gets its blink started here, because the
            // receiver starts the blink only when it gets a Paused state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a non-empty playlist that isSameAs ours, the activity adopts
            // the service's object so both share one current index and state. If the service has
            // none, or an empty one, ours is handed over. A different non-empty playlist on the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        // take over the service's copy of the same playlist
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // service doesn't have a playlist? put ours on it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A start deferred until the service was ready plays track 0 now, and the flag is
                // cleared so it happens once.
                if (pendingProgressReset) {
                    playTrackAt(0);
                    pendingProgressReset = false;
                }
            }

            // Indicators are refreshed after the service is known because loadShuffleMode and
            // loadRepeatMode can fall back to the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, it asks the service to load the cache index
     * file and starts a CacheSyncTask. The task's activity field must be set before execute,
     * because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).service.get();
            cacheBound = true;

            cacheService.requestLoad("Audio217112_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio217112.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217112_activity_title);
    }

    /**
     * Builds the event name by lower-casing a fixed category and adding a suffix, so Audio gives
     * audio_event.
     */
    private static String getEventName() {
        String category = "Audio";
        String eventName = category.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        String type = "material";
        return activityHelper.isReachable(this, type);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies the toolbar swatch to the music controls.
     *
     * @param swatchColor The toolbar background color, or -1 if none.
     * @param swatchTextColor The toolbar text color, or -1 if none.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch background. The controls then keep their layout color, but their text
        // colors are still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Colors the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int swatchTextColor) {
        // Text color comes from the swatch when one is given, or else from the text color of the
        // style named by the toolbar_theme attribute. If that attribute resolves to 0, the
        // previous defaultIconColor stays.
        if (swatchTextColor == -1) {
            int colorThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorThemeResId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, colorThemeResId));
            }
        } else {
            defaultIconColor = swatchTextColor;
        }
        accentColor = defaultIconColor; // default value
        // accentColor becomes the theme's secondary text color, with defaultIconColor passed as
        // its fallback, and is used for the inactive shuffle and repeat indicators.
        int colorThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, colorThemeResId), defaultIconColor);
        }

        // Each view is looked up afresh and skipped if missing, so a controls layout without one
        // of these views still gets the rest colored.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultIconColor);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217112_activity_title);

        // The stub is given the controls layout and View.NO_ID, which leaves the inflated root's
        // own id in place. If inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later. The other buttons only need the click listener.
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

        {
            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
        }

        {
            ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // the content of the recycler view doesn't affect its size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingNewTrackInfo = false;
        // Keys here mirror onSaveInstanceState. A restored pendingInfoItem or an open info dialog
        // marks that track info is being restored, and that feeds the max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingNewTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes into the title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// The manager's state is checked first, so a load or expansion it is already running is
		// not started a second time.
		pendingProgressReset = false;
		if (!Audio217112_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded from the saved file through the manager, and its
			// broadcast later sets playlist. Otherwise the playlist is built here from the four
			// track arrays, with the stored shuffle and repeat modes and this class as owner.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217112_track_types, 
					R.array.Audio217112_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
                // a saved playlist up to a day old is used, unless track info is being restored
                long maxAgeMillisecs = !showingTrackInfo && !gettingNewTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217112/playlist_695224_674155_217112";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio217112_track_files,
                        R.array.Audio217112_track_titles,
                        R.array.Audio217112_track_descriptions,
                        R.array.Audio217112_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
			}
		} else {
            // Without saved state the expandable flag is recomputed; a recreated activity keeps
            // the saved value. A running expansion restarts the refresh animation, which waits in
            // progressPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217112_track_types,
                        R.array.Audio217112_track_files);
                refreshNeeded = playlistExpandable;
            }
			if (Audio217112_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
			}
		}
				
        // Hardware volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the theme's colors. onToolbarSwatchReady may repaint
        // later with swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // removeDialog drops the cached dialog, so the next showDialog(3)
                            // builds a fresh one through this method.
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so startRefreshAnimation can expand its action view. A
        // request made before the menu existed is honored here through progressPending.
        if (refreshNeeded) {
			// kept for the refresh animation
			repeatMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
			repeatMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean itemClicked = true;
        if (id == R.id.share) {
            String content = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The now-playing text is used unless it is empty or equals the no_track
                // placeholder. A remote current item adds its uri after a space, so title T at uri
                // U gives the listening_to text for T, a space, then U.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                content = buildTrackLabel(item1);
            }

            // With nothing else found, the share text names the app's now-playing title.
            if (content.length() == 0) {
                String appName = NowPlayingText.getText(Audio217112.this, defaultTitleRes);
                content = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
			// The scroll row and player state are stored before expansion replaces the playlist,
			// so refreshPlaylistView can scroll back to the same row.
			savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemClicked = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemClicked = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemClicked = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemClicked = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemClicked = false;
            }
        } else if (id == R.id.goto_current_track) {
            // This item only reports that there is no current track to go to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
			// not handled here; the superclass gets it
			itemClicked = false;
		}

        if (!itemClicked) {
            itemClicked = super.onOptionsItemSelected(item);
        }

        return itemClicked;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. When system settings may be written, the storage
                // permission step follows. Otherwise the user is asked to grant write-settings
                // first, and onActivityResult resumes the request from the stored type and index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    // Shares the chosen row's label. A missing item or playlist shows an error
                    // toast and sends nothing.
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String label = buildTrackLabel(audioItem);
                                // An empty label falls back to the listening_to text built from
                                // the app's now-playing title.
                                String content = label.length() == 0
                                        ? getString(R.string.listening_to, NowPlayingText.getText(this, defaultTitleRes))
                                        : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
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
                    // Records the row and opens the progress dialog. Preparing dialog 3 picks up
                    // pendingInfoItem and starts the matching fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads skip live streams and items that are not downloadable. The bound cache
                // service is called directly; when it is not bound, the same request goes out as a
                // DOWNLOAD intent. Group 11 asks for autoplay and group 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. With none bound, the choice does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen row through playTrackAt.
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. For any other row they would otherwise affect whatever the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets saved progress to 0. For the service's current track it also seeks
                // playback to 0; for other rows only the cache entry is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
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
                // Deletes the row's cached file, directly when the cache service is bound or
                // through a DELETE intent when it is not.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when its guards let nothing happen.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, which runs later during
        // a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section follows one rule: non-empty text shows its heading, divider line and
            // text, while empty or null hides all three. The title is the exception and shows a
            // placeholder instead.
            if (showingTrackInfo && infoDialogView != null) {
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        String text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item == null) {
                // Removal and the toast are posted, because this code runs while showDialog is
                // still showing dialog 3.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.not_available_for_this_track));
                        }
                    });
                }
            } else if (item.type.isLive()) {
                // Live streams get server metadata through MetadataTask unless this uri is the one
                // that last failed. In that case the dialog opens at once with empty statistics.
                if (isNewHtml(item.uri)) {
                    pendingInfoItem = item;
                    MetadataTask.TrackCallback listener = new MetadataTask.TrackCallback() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                            // A result for a track other than the pending one is stale, so only
                            // the fetch state is cleared.
                            if (!item.isSameAs(pendingInfoItem)) {
                                infoTask = null;
                                pendingInfoItem = null;
                                return;
                            }

                            // A null result records the uri so the next request for it skips the
                            // network fetch.
                            if (shoutcastInfo == null) {
                                lastBadHtml = item.uri;
                            }

                            showTrackInfo(item, shoutcastInfo);
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(listener);
                    infoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                } else {
                    // don't try again
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                pendingInfoItem = item;

                // Non-live tracks go through Audio217112TrackInfoCallback, read from an asset
                // descriptor or from the remote uri.
                Audio217112TrackInfoCallback responder = new Audio217112TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(responder);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are resolved under the playlist folder when it is set.
                        // Folder music and uri a.mp3 open music/a.mp3; a null or empty folder uses
                        // the uri alone.
                        String filepath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_getting_track_info));
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(responder);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode_item != null) {
            SubMenu shuffle_mode_menu = shuffle_mode_item.getSubMenu();
            if (shuffle_mode_menu != null) {
                // Only one item in a submenu can be checked at a time,
                // so configure it this way.
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = shuffle_mode_menu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat_mode_item = menu.findItem(R.id.repeat_mode);
        if (repeat_mode_item != null) {
            SubMenu repeat_mode_menu = repeat_mode_item.getSubMenu();
            if (repeat_mode_menu != null) {
                // Only one item in a submenu can be checked at a time,
                // so configure it this way.
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                // A mode not listed here checks the OFF item.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeat_mode_menu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission, mapped here
        // to RingtoneManager types. An empty result array, which an interrupted request delivers,
        // counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
			PlaylistStatus status = Audio217112_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This intent is used only to bind. BIND_AUTO_CREATE creates the service if it is not
            // running, and onServiceConnected follows.
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores whether the bind call succeeded, so a failed bind is retried on
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // State, text, position, track and error broadcasts from the player all reach
            // AudioServiceReceiver, which ignores them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service known yet, this disables the seek bar until onServiceConnected calls it
        // again.
        updateSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // playlist file are not started together.
        if (playlistExpandable && !Audio217112_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // Cancelling stops the cache loop at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;

            // force a bindService() in the next onStart()
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes setStatusText and updateSeekBar look them up again. A
        // null titleView also lets updateSeekBar rewrite the status from the service.
        titleView = null;
        seekBar = null;

		// Collapses the refresh action and clears any pending animation request.
		stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text for a track. Title Song with artist A, no album and year 1999 gives
     * Song (A, 1999). A remote item then adds a space and its uri, and the result is wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            // Without a title the uri is used alone, or an empty string if there is none. The
            // parenthetical part and the remote uri are then skipped.
            if (title == null || title.length() == 0) {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined by comma and space in artist, album, year order, and
                // absent ones are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        } else {
            title = "";
        }
        String nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage may be written;
     * asks for the permission first where needed.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        // Type and index are stored first, because the permission dialog and
        // onRequestPermissionsResult may finish the request later.
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage may not be
        // written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests an explanation, a dialog asks first. OK requests the
            // permission with the stored type as request code, while Cancel, any other button or
            // dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio217112.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission held, types 1, 2 and 3 map to ringtone, notification and alarm, and
            // the request finishes at once.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request and explains why system settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. Back or an outside
     * touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillisecs through.
     * 86400000 is one day, 24 × 60 × 60 × 1000. PLAYLIST_LOADED and PLAYLIST_NOT_LOADED are
     * handled by PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.LOAD", null,
                this, Audio217112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217112_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying only the path, the stored modes and the owner
     * class. It then sends the four track array resource ids and the file name with
     * SAVE_AFTER_EXPANDING set. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217112_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217112/playlist_695224_674155_217112";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio217112_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217112_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217112_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217112_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217112_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217112_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its setCurrentPlaylist call rather than the intent,
     * so it is set before the save action is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.SAVE", null,
                this, Audio217112_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217112_playlist.json");
        Audio217112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and otherwise swaps the playlist into the existing adapter. It then scrolls to the row saved
     * by savePlaybackState, or 0 when none is saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217112));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another playlist. A service paused on this playlist is left to resume.
            if (pendingProgressReset && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingProgressReset = false;
            }
        }
    }

    /**
     * Syncs the service with a freshly loaded playlist, keeping the current track where it matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist equals the current one, the new playlist keeps its
                // own index. When it differs, the new playlist must be the same list as the
                // service's, or nothing is handed over at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise that item is looked up in the new playlist, first as an
                    // item and then by uri. Service index 3 holding the playing item X keeps 3; if
                    // X moved, its new row is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, and the new one is then handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the name stored under REPEAT_MODE in the shared AudioActivity preferences, and OFF
     * when absent. valueOf throws on a stored name that is not a mode. The fallback chain through
     * playlist, service and OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Reads the name stored under PLAYLIST_MODE, and SEQUENTIAL when absent. It follows the same
     * fallback chain as loadRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Only SHUFFLE uses defaultIconColor. SEQUENTIAL and any other value reset the icon and use
     * accentColor, so the active state differs by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, then stores the name under PLAYLIST_MODE. commit writes synchronously, so
     * loadShuffleMode sees the new value at once. The service copy is reshuffled only when there
     * is no local playlist or hasSameOrder reports a different order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE with a synchronous commit and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates one Toast lazily and reuses it, so successive messages replace its text instead of
     * each making a new toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Checks run in this order: external storage mounted (mounted is the MEDIA_MOUNTED state), a
     * playlist, a valid index, not a live stream, and a phone radio when the type is ringtone.
     * Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for messages: 1 is TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 4
     * TYPE_ALARM. Any other type throws IllegalArgumentException. In this class setRingtone is
     * called only with those three constants.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, reported by
     * devices without a telephony radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Apps need the write-settings grant from API 23 on; older versions report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service gives for it. It checks the file system, and CacheSyncTask calls it on its
     * background thread.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Moves the local cursor even when nothing can play. Playback starts only if the adapter has
     * an item at the index and the service is known. The play intent is then also used to bind
     * when not bound, and clearing titleView makes the next updateSeekBar write the service's
     * now-playing text.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text for saving and writes it to the title view, looking the view up again after
     * onStop or playTrackAt cleared it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The lookup also gives the blink runnable a view to toggle.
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
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs the local one, paused or stopped
     * included. Receivers and controls use it to ignore a service busy with another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row (0 when there is none) in this activity's private
     * preferences, along with the playlist's player state name and current index.
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignoring event from another player of whatever type
                return;
            }

            if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button, ends any
                    // blink and zeroes the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar(); // also sets the total time
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop may have nulled the seek bar, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it is showing the no_track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn for any state, including ones with no case above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // this state affects the icon for the actual track
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateSeekBar has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. Non-empty text arriving while the
                // service is stopped and the title shows something other than no_track is blanked,
                // matching the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // don't clobber the no_track value
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setStatusText(nowPlaying);
            } else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED broadcasts take none of these branches. An ERROR broadcast puts
                // its message in the title view when it carries one.
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        if (repeatMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(repeatMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    private void stopRefreshAnimation() {
        if (repeatMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(repeatMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar on every call and enables it only while the service holds this
     * playlist. For a prepared track it sets the maximum to the duration, shows position and total
     * time, and restarts the progress loop if playing. A new listener replaces the old one on each
     * call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService != null && isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A null titleView marks that the status may be stale, after onStop or
                    // playTrackAt, so it is taken from the service.
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setStatusText(nowPlaying);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 from the service shows 0:00 as total time.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags count. They seek the service when it still holds this
                        // playlist and update the elapsed time either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Clears the fetch state at once, so a later callback is treated as stale. Then, on the
     * handler, it closes the progress dialog, fills the dialog fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // != compares by identity with ShoutcastInfo.empty(). With usable info, the
                    // stream's song title follows the track title after a blank line, and the
                    // statistics become one line each: status, current and unique listeners, peak,
                    // maximum and bitrate.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        if (trackInfo.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path empties artist, album and year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // The new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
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
     * Applies the manager's results. A loaded or expanded playlist replaces the local one and gets
     * the stored modes, is synced to the service and redrawn. A missing saved playlist starts an
     * expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playCurrent = true;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playCurrent is decided before the playlist is replaced. It is false when there
                // is no service or when the service holds a playlist other than the current local
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playCurrent = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio217112_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After a load, the new playlist is written back through savePlaylist.
                    savePlaylist();

                    // playCurrent can only be true with a non-null audioService, which makes the
                    // calls below safe to reach.
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on the new playlist gets its blink restarted, because no
                    // new Paused broadcast may come.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
			} else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without savePlaylist, because expandPlaylist already
                // asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playCurrent = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio217112_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

				stopRefreshAnimation();
            } else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect.
                String statusname = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusname != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusname);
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
     * True when the uri is non-null and differs from the one whose metadata last came back null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Background pass over the playlist that keeps cache entries in step with playback. It returns
     * whether any entry changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio217112 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyViewUpdates;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCleanupEnabled = CacheSettings.isAutoDelete();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    anyViewUpdates = false;
                    // isCancelled is checked for each row, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean trackMatch = ai.isSameAs(item);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // the complete flag only stays while the cached file exists
                                if (ci.complete && !(isCleanupEnabled && activity.isCachedFile(uri))) {
                                    // With auto-delete off, a complete flag is cleared. With
                                    // auto-delete on, it stays only while isCachedFile finds the
                                    // file.
                                    activity.cacheService.setComplete(uri, false);
                                    anyViewUpdates = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLive()) {
                                        activity.cacheService.download(ai.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !trackMatch)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track on this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyViewUpdates = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING from the
                            // service, or PAUSED. A stopped service leaves the row as it is.
                            if (samePlaylist && trackMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        anyViewUpdates = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        anyViewUpdates = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyViewUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete flags are checked, with the same rule
                    // as above.
                    int size = activity.playlist.size();
                    anyViewUpdates = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(isCleanupEnabled && activity.isCachedFile(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                anyViewUpdates = true;
                            }
                        }
                    }
                }
            } else {
                anyViewUpdates = false;
            }
            return new Boolean(anyViewUpdates);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modifiedActivity = (Boolean) result;
            if (!isCancelled() && modifiedActivity && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
