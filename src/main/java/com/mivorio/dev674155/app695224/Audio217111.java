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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * row-click and context-menu listener. Row positions from the adapter are used as playlist indexes
 * throughout.
 */
public class Audio217111 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last opaque toolbar color from onToolbarSwatchReady, which also paints it behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTitleText last displayed. It is saved across recreation and compared
     * with the no_track string to decide when a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy; nearly every playback path checks it
     * for null, so commands are quietly dropped before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again by the connection callback, so it
     * is true while a bind is pending as well as after it succeeds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started once per cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by every later onPrepareDialog and
     * onSaveInstanceState call.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured on save and reapplied after the
     * description is laid out; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * These five fields and the description below are filled by setTrackInfoFields and written to
     * the saved state, so dialog 2 can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is in progress for this item. It is parcelled on save, and
     * its presence makes onCreate request the saved playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's uri with this value; when they match, the metadata fetch is
     * skipped and empty info is shown. Volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; it
     * decides whether the playlist is loaded, saved and re-expanded through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the list are ready;
     * onServiceConnected and refreshList each clear it after acting.
     */
    private boolean expandPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null when the options menu kept the refresh entry; showRefreshAction falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honors it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; saved so the
     * dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist object. It may be a different instance from the service's, so
     * isSameAs decides whether buttons command the service or only move the local selection.
     */
    private Playlist playlist;
    private CacheLoader mediaCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to NowPlayingText.getText for the share fallback text; -1 is the value
     * used in all shown calls.
     */
    int fallbackTextId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission step; -1
     * in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid mode changes replace the shown text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both icon colors are overwritten by applyToolbarTheme from onCreate and
     * onToolbarSwatchReady.
     */
    private int defaultIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;
    /**
     * serviceBound means the connection callback has fired; serviceBinding means bindService was
     * already requested, which stops onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added and whether their selections act.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies; it is flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to move
     * dialog and toast work out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance and reconciles the service's playlist with this screen's
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service, which is kept for direct
            // calls alongside intent commands.
            audioService = (AudioService) binder.service.get();
            // Must be set before updateSeekBar so that later binds from playTrackAt are skipped
            // and the seek bar can use the service.
            serviceBound = true;
            updateSeekBar();

            // A service already paused on connect gets the blinking time display at once, since no
            // Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's playlist
                // without auto-start, so connecting never begins playback by itself.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                // A pending auto-play waits for the service, because playTrackAt needs it to send
                // the play intent.
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // Indicators are redrawn from stored preferences after the connection.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, loads its saved cache index and starts a reconciliation pass
     * over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Asks the cache service to load its records from this screen's own data file.
            audioCacheService.requestLoad("Audio217111_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            // The activity must be assigned before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheStatusTask.activity = Audio217111.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            mediaCache = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Starting with blinkVisible false, the first tick hides the time, the next shows it,
            // and so on; nothing happens until the time view has been looked up.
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
     * Polls the playback position once a second while playing and reschedules itself only while
     * isPlaying is true, so the polling chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the text falls
                    // back to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Scheduled through the seek bar view, so the next tick runs on the UI
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the options menu, keeping the share action only when shareMenuEnabled and the refresh
     * action only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is cached so showRefreshAction and hideRefreshAction can later
            // expand and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Honors a refresh-progress request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the checkmarks
     * follow the last saved choice rather than the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubmenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                // An unrecognized repeat mode falls back to checking the off entry.
                switch (repeatMode) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatSubmenu.findItem(checkItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; the permission is checked again directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // If writing settings is now allowed and a request is still pending, the flow
                // continues to the storage-permission step; otherwise the pending request is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the toolbar actions; entries that do not set handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a prepared service the message comes from its now-playing text, skipped
                // when empty or equal to the no_track string, followed by the uri of a remote
                // current item; for title T and remote uri U this gives the listening_to text for
                // T, a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else {
                    // Without a prepared service the local playlist's current item is described
                    // instead, when one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // An empty message falls back to the listening_to text around NowPlayingText for
                // fallbackTextId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, NowPlayingText.getText(this, fallbackTextId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The current scroll position and track are stored before the playlist is rebuilt
                // from resources, so refreshList can scroll back to it afterwards.
                savePlaylistState();
                expandPlaylist();
                String eventName = analyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is sent as an intent to the service class rather than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audio217111.this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives these
            // selections.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat changes from the menu count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so the track index
                    // extra refers to this list; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio217111.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = analyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio217111.this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audio217111.this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous is forwarded to it; otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio217111.this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio217111.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works like previous, advancing the local playlist with a MANUAL reason when
                // the service is playing something else.
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, Audio217111.this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio217111.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and confirms the change with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each step.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Selects the row and, only when the adapter has an item there and the service is known, hands
     * the playlist to the service and sends a play intent for that index. The local index is set
     * even if the item lookup fails.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio217111.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar rewrite the title
                // from the service's now-playing text.
                titleView = null;
                // When the connection callback has not fired yet, the same play intent is used to
                // bind, and onServiceConnected then refreshes the seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            String eventName = analyticsEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action and its item id encodes the row position, and
     * onContextItemSelected decodes both; the track-info entry, group 6, is only added when the
     * row has an item.
     */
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
            // The ringtone entry also needs a device with telephony, which hasTelephony decides.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * Decodes the row position from the item id and the action from the group id; unknown groups
     * and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = true;
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // When settings can already be written, the flow goes straight to the
                // storage-permission step; otherwise write-settings access is requested first and
                // the choice is remembered for onActivityResult.
                case 1: { // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly, where the third argument matches the AUTOPLAY extra; otherwise a
                // DOWNLOAD intent starts the service with the uri and autoplay set.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = analyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as download and play, but with autoplay off in both paths.
                case 12: { // download in background
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                // Removal uses the bound service when available, otherwise a DELETE intent
                // carrying the item's uri.
                case 19: { // remove from cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrackAt; resuming does not pass a start
                // position here.
                case 14: { // play
                    playTrackAt(position);

                    String eventName = analyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // resume
                    playTrackAt(position);

                    String eventName = analyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so other rows' menus cannot stop unrelated playback.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio217111.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, Audio217111.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                // For the current track, the service seeks to 0 and the cache's stored progress is
                // reset; for any other row only the stored progress is reset, which needs the
                // cache service. The list is redrawn only if something was reset.
                case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needsUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackInfoItem to start the fetch.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem shoutcastItem = playlist.getItem(position);
                        if (shoutcastItem != null) {
                            boolean isLive = shoutcastItem.type.isLive();
                            pendingTrackInfoItem = shoutcastItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Sharing a row sends the describeTrack text, with a toast when the playlist or
                // item is missing.
                case 4: { // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String message = describeTrack(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, NowPlayingText.getText(this, fallbackTextId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the listening_to sentence for an item: the title is followed by the parts present in
     * brackets, joined by commas, and remote items add a space and their uri. For title T with
     * artist A and year Y this gives "T (A, Y)"; with only album B it gives "T (B)". Without a
     * title the uri is used alone, and a null item yields the listening_to text around an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String currentArtist = item.artist;
                String currentAlbum = item.album;
                String currentYear = item.year;
                final boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                final boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                final boolean hasYear = currentYear != null && currentYear.length() > 0;
                msg = currentTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += currentArtist;
                        if (hasAlbum) {
                            msg += ", " + currentAlbum;
                        }
                        if (hasYear) {
                            msg += ", " + currentYear;
                        }
                    }
                    else if (hasAlbum) {
                        msg += currentAlbum;
                        if (hasYear) {
                            msg += ", " + currentYear;
                        }
                    }
                    else if (hasYear) {
                        msg += currentYear;
                    }
                    msg += ")";
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String currentUri = item.uri;
                if (currentUri != null && currentUri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        final String listeningTo = getString(R.string.listening_to, msg);
        return listeningTo;
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, a missing saved playlist triggers expansion, and errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needApply is computed before the playlist field is replaced, because it compares
                // the service's playlist with the old one; the service is only switched when it
                // had none or was holding this screen's list.
                boolean needApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio217111_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // The stored modes are put on the incoming playlist, so a reload never changes
                    // the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before the list is refreshed, so the new playlist already
                    // points at the service's current track when the rows are drawn.
                    applyPlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (needApply) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and refresh progress
                // ends.
                boolean needApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio217111_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (needApply) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, which throws for
                // an unknown name; only ERROR_EXPANDING causes a reaction.
                String status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Registered for the two SetRingtoneService result actions; both branches are empty.
     */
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
     * Dialog 2 is filled from the saved track info fields; dialog 3, the progress dialog, starts
     * the background fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fields are only applied while the dialog is meant to be showing and its view has
                // been inflated.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            }
                            else {
                                // A missing or empty title shows the track_has_no_title text
                                // instead.
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown together when
                        // its value is non-empty and hidden with GONE otherwise, so empty sections
                        // take no space.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is restored in a posted runnable so it happens after
                                // the new description has been laid out and the view has its full
                                // height.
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
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live items fetch stream metadata unless their uri equals lastBadHtml, in
                    // which case empty info is shown directly.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                                                        MetadataTask metadataTask = new MetadataTask(new Audio217111StreamInfoCallback(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new Audio217111TrackInfoCallback(this, item);
                        // Asset items are read through an AssetFileDescriptor. When the playlist
                        // has a non-empty folder it prefixes the name, so folder f and uri t.mp3
                        // open f/t.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            // Expecting to read from assets
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio217111.AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other non-live item is fetched from its uri by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and an error toast is
                    // shown, again through the handler.
                    if (handler != null) {
                        handler.post(new Audio217111.MissingTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Dialog 2 wraps the inflated track info layout; dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo, so a later save
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the managed
                        // dialog so the next showDialog builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the controls, restores dialog and refresh state, and picks the playlist source: load
     * or expand through the manager, build directly from resources, or wait for a manager already
     * at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217111_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView, so it can skip relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight or a visible dialog marks the track info as being restored, which
            // changes the max age passed to loadPlaylist below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title text is shown again before the service reconnects.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        expandPending = false;
        // The manager is only asked to load when it is not already loading or expanding; otherwise
        // its broadcast will deliver the playlist.
        if (!Audio217111_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217111_track_types, R.array.Audio217111_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day; while track
                // info is being restored 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, with
                // the stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio217111/playlist_695224_674155_217111";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio217111_track_files,
                        R.array.Audio217111_track_titles, R.array.Audio217111_track_descriptions,
                        R.array.Audio217111_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flags are only worked out on a fresh
            // start, because a restored state already carries them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217111_track_types, R.array.Audio217111_track_files);
            }
            if (Audio217111_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the icon colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager to load the saved playlist file; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.action.LOAD", null, this, Audio217111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217111_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog state, fetch item and refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while dialog 2 is showing; otherwise the key is
        // left out and onCreate restores 0.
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
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving on every pause keeps the list position and current track current even if the process
     * is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * On return to an expandable screen, an EXPANDED manager status triggers a fresh expansion and
     * a SAVED status a load with the one-day limit; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217111_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is), plus the player state name and current
     * index, to this activity's private preferences; refreshList scrolls back to listIndex. commit
     * writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is already done or requested.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service reference the activity still holds.
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * pass, unbinds both services and unregisters every receiver registered in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saveNow = !Audio217111_PlaylistManager.isSavingOrExpanding(this);
            if (saveNow) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The cached views are dropped so they are looked up again from the layout after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; receivers and buttons use it to decide whether service events concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean yes = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return yes;
    }

    // Posted when the asset of a track could not be opened
    static class AssetFailureRunnable implements Runnable {
        final Audio217111 activity;
        final AudioItem item;

        AssetFailureRunnable(Audio217111 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // The progress dialog is removed before the toast, so the user sees only the error.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Posted when no track was selected for the track info
    static class MissingTrackRunnable implements Runnable {
        final Audio217111 activity;

        MissingTrackRunnable(Audio217111 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private static String analyticsEventName() {
        return "audio_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Below API 23 writing system settings needs no grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony-capable; only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending type and row first, so onActivityResult with code 50 can continue the
     * flow after the system settings screen returns.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button is told apart by which;
                        // anything but the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                Uri location = Uri.parse("package:com.mivorio.dev674155.app695224");
                                intent.setData(location);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    /**
     * Continues a ringtone request once settings can be written: asks for storage permission when
     * needed, showing the rationale dialog first if the system says to, or sets the sound at once
     * when already granted.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type doubles as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to the ringtone kind.
                                        ActivityCompat.requestPermissions(Audio217111.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm kinds; the pending
            // request is cleared afterwards in all cases.
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener is attached to both buttons, so callers switch on the button value.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks that external storage is mounted, the row is valid, the item is not a live stream
     * and, for ringtones, that the device has telephony; only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names and any other value throws; setRingtone is
     * only given those three in the calls here.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String msg = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return msg;
    }

    /**
     * Stores a playlist skeleton with path, source, stored modes and owner but no tracks as the
     * manager's current playlist before starting EXPAND with the resource array ids. The manager
     * is asked to save after expanding, and refresh progress runs until the EXPANDED or error
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217111_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio217111/playlist_695224_674155_217111";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio217111_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217111_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217111_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217111_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217111_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217111_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The current playlist is handed to the manager before SAVE starts, so the service saves this
     * screen's list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager.action.SAVE", null, this, Audio217111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217111_playlist.json");
        Audio217111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any info fetch and drops the service reference, so later callbacks find null and do
     * nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Looks the seek bar up again on every call, enables it only while the service plays this
     * playlist, and fills maximum, position, times and title from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only rewritten when the cached title view has been cleared, as
                    // playTrackAt and onStop do.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling chain when playback is running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist when the drag happens; the time text follows the drag in any
                        // case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                // Disabled when the service is absent or playing another playlist, so drags cannot
                // affect it.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets progress and time text for a stopped player, looking the seek bar up if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * After stopping, the time text is made visible again, since the blinker may have stopped
     * while it was hidden; with no time view looked up yet, nothing is done.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored preference values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only for a non-empty uri whose cache file path exists on disk; false while the cache
     * service is unbound.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null or for the value stored in lastBadHtml, so that stream's metadata is not
     * fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so it is still saved
     * and compared later.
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
     * Called when a fetch finishes. The fetch references are cleared at once, and the dialog swap
     * is posted to the handler: the progress dialog is removed, fields are filled, scrolling is
     * reset and dialog 2 is shown.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem a = item;
        final ShoutcastInfo b = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(a, b);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(a.uri);
                }
            });
        }
    }

    /**
     * The info counts as empty only when it is null or the very instance returned by
     * ShoutcastInfo.empty(), since the comparison is by reference.
     */
    private void setTrackInfoFields(AudioItem a, ShoutcastInfo b) {
        if (b != null && b != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line, so title S
            // and song X give S, an empty line, then X.
            if (b.getSongTitle().length() > 0) {
                trackInfoTitle = a.title + newline + newline + b.getSongTitle();
            }
            else {
                trackInfoTitle = a.title;
            }
            // The stream block is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (b.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + newline + getString(R.string.metadata_current_listeners, b.currentListeners, b.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, b.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, b.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, b.bitrate);
        }
        else {
            trackInfoTitle = a.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = a.description;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this screen's playlist, so
     * events from other playlists leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // The state extra is turned into a PlaybackState with valueOf, which needs the
                    // exact enum name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, stops blinking and zeroes progress
                        // before the new track has a position.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the whole seek bar, which also restarts the
                            // position polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so per-track state shown in the list
                    // follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, non-empty text is
                    // blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast moves the seek bar straight away instead of waiting
                        // for the next poll.
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    // Error messages replace the title text; a missing message changes nothing.
                    if (errorText != null) {
                        setTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Runs once per cache-service connection on a worker thread and brings the cache records in
     * line with the playlist and the player; the UI is redrawn only when a record changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio217111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Completed records are marked incomplete unless CacheSettings.isAutoDelete() is
                // true and the cached file still exists.
                boolean isEnabled = CacheSettings.isAutoDelete();
                boolean enableDownloadScheduling = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the current item.
                    AudioItem currentMedia = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, such as from onStop.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentMedia);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(isEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, queued downloadable non-live items
                                // are started in the background.
                                if (enableDownloadScheduling && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING for a row that is
                                    // not the service's current item is reset to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the completeness check runs.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(isEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results of a cancelled task, or an unchanged pass, do not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker is asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the accent color; SHUFFLE keeps the
     * current drawable in the default color, so "on" stands out against "off".
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btnShuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ONE_TRACK pick their icon and tint directly; for ALL_TRACKS the last setColorFilter
     * call is the one that stays, so the icon ends in the default color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btnRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    btnRepeat.setColorFilter(accentColor);
                    btnRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestRingtonePermission; a grant sets the
     * sound for pendingTrackIndex, and the pending request is cleared after every result,
     * including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * An opaque color of -1 means no swatch color, so the controls' background stays as it is; the
     * translucent color always goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int opaqueColor, int translucentColor) {
        if (opaqueColor != -1) {
            toolbarColor = opaqueColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(translucentColor);
    }

    // A color of -1 means the icon color is taken from the toolbar theme
    private void applyToolbarTheme(int toolbarIconColor) {
        // With -1 the default icon color is the text color of the toolbar theme style; if the
        // theme attribute resolves to 0, the previous color stays.
        if (toolbarIconColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, theme));
            }
        } else {
            defaultIconColor = toolbarIconColor;
        }
        // The accent color starts equal to the default and becomes the theme's secondary text
        // color when the theme resolves, with the default as its fallback.
        accentIconColor = defaultIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, theme), defaultIconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultIconColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultIconColor);
        }
    }


    /**
     * Hands a reloaded playlist to the service while keeping it on the track it is playing. If the
     * service holds a playlist that differs from this screen's old one and is not the same
     * playlist as the new one, the method returns and leaves the service alone.
     */
    private void applyPlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at its current item;
                    // otherwise the new playlist is searched for that item, first by item and then
                    // by uri. For example, a service at index 3 whose item matches leaves the new
                    // playlist at index 3.
                    int restoreIndex = servicePlaylist.getCurrentIndex();
                    if (restoreIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(restoreIndex), audioService.getCurrentItem())) {
                        AudioItem keepTrack = audioService.getCurrentItem();
                        if (keepTrack != null) {
                            restoreIndex = updatedPlaylist.indexOf(keepTrack);
                            if (restoreIndex == -1) {
                                restoreIndex = updatedPlaylist.indexOfUri(keepTrack.uri);
                            }
                        } else {
                            restoreIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (updatedPlaylist.isValidIndex(restoreIndex)) {
                        updatedPlaylist.setCurrentIndex(restoreIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before it is handed
                // over.
                updatedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws if the stored name
     * is not a known mode. The playlist, service and SEQUENTIAL fallbacks are only reached when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefsMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefsMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme for the repeat mode, stored under REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefsMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefsMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this screen's playlist; in every other case play is
        // shown.
        boolean isCurrentTrack =
                isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle mode on both playlists and stores it. The service's list is reshuffled
     * only when its order differs from the local one, so when both fields hold the same object it
     * is shuffled only once.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service first and then to the local playlist, the indicator and
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast and only changes its text; empty messages are ignored.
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
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio217111.this, this, this, playlist, R.layout.audio_list_row_audio217111));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            if (expandPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a pending auto-play runs when the service is
                // stopped, or paused on a different playlist; a service paused on this playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a request that was still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base activity's setContentView hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
}
