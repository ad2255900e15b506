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
 * Audio playlist activity.
 */
public class Audio217133 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * onCreate gives it a LinearLayoutManager, and setupPlaylistView either attaches a new
     * PlaylistAdapter or hands the existing adapter a new playlist, so the adapter is created only
     * once per activity instance.
     */
    protected RecyclerView recyclerView; // This is the playlist
    /**
     * Also read by savePlaylistState, which stores the first fully visible row, and by
     * setupPlaylistView, which scrolls back to that stored row after the adapter is set.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text put in the track title view; setTrackTitle keeps it in step, it is saved and
     * restored with the instance state, and the Stopped handling compares it with the no_track
     * string before clearing the title.
     */
    private String statusText;

    /**
     * Looked up lazily in onCreate and again in updatePlayPauseButtons whenever still null;
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean initialized = true;
    /**
     * Replaced by the service's own instance in onServiceConnected when both describe the same
     * playlist, and by the manager's instance after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast; stays null while an expandable playlist has not been delivered yet.
     */
    private Playlist playlist; // The playlist for this activity

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so at most one instance of each is registered at any time.
     */
    private AudioServiceReceiver audioServiceReceiver; // Broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver; // Broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver; // Broadcast receiver
    private CacheLoader cacheItem;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem; // MenuItem for refreshing playlist
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu then starts it. It is saved and restored so a rotation during an
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager; gates the
     * playlist save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupPlaylistView and onServiceConnected start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences at every onStart; starts as STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored by onPrepareDialog; it is reset to 0 for
     * every fresh lookup and kept across recreation through the bundle.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections; a null or empty value hides that section in
     * onPrepareDialog, and all of them go into the saved state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is saved as a parcelable under "GettingTrackInfo" and
     * cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled when its progress dialog is cancelled and again in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream path for which metadata is not fetched; isNewBadHtml compares against it and it is
     * kept in the saved state. Being volatile, a value written on one thread is seen at once by
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK button and cancel
     * reset it, and it is saved so the dialog can be reshown after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set by playerConnection and cacheConnection when the bindings complete; audioService is
     * cleared again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop unbinds the cache connection only when binding
     * actually succeeded.
     */
    private boolean cacheServiceBound;
    /**
     * Passed to NowPlayingText.getText when no track label could be built for sharing.
     */
    int shareFallbackId = -1;
    /**
     * Together these keep onStart from binding AudioService twice: serviceBinding is set before
     * bindService and both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false; // In the process of binding
    /**
     * Started anew on each cache service connection and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * These views are found lazily; trackTitleView is reset to null in playTrackAt and onStop so
     * the next updateSeekBar looks it up and writes the now-playing text.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up again on every updateSeekBar and nulled in onStop, which makes position broadcasts
     * and progressUpdater skip the seek bar while the activity is stopped.
     */
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick; starting at false means the first tick hides the current time.
     */
    private boolean blinkShowTime = false;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is available.
     */
    private int lastRotation = -1;

    private static String getAnalyticsEventName() {
        // This gives rise to an event name like "audio_event"
        return "Audio".toLowerCase() + "_event";
    }

    // Tracing switches; calls to them have no effect
    private static boolean isSeekTracingEnabled() {
        return false;
    }

    private static boolean isCacheTracingEnabled() {
        return false;
    }

    /**
     * Unlike the seek and cache switches this returns true, but every caller still discards the
     * value.
     */
    private static boolean isPlaybackTracingEnabled() {
        return true;
    }

    private static boolean isTextTracingEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        // The same string resource also becomes the toolbar title in onCreate.
        return getString(R.string.Audio217133_activity_title);
    }

    @Override
    public String [] getParentClassNamesArray () {
        // Resource array of class names the base activity uses to find the parent activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the shared static checker with this activity and the literal "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the music_controls stub, the recycler view, the seek bar
        // and the contentAdLayout banner container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    /**
     * A swatch of -1 means no color was extracted, so the toolbar color and control strip
     * background stay as they were; the text color is passed on unchanged, and applyToolbarTheme
     * treats -1 there as "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Both tints start as the same ARGB value and are replaced in applyToolbarTheme;
     * updateShuffleIndicator and updateRepeatIndicator pick between them per mode.
     */
    private int toolbarColor;
    private int activeTint = 0xDfffffff;
    private int inactiveTint = 0xDfffffff;

    /**
     * Derives the active tint from the given text color, or from the toolbar theme's text color
     * when given -1, then derives the inactive tint as the theme's secondary text color for that
     * active tint. The active tint goes on play, pause, previous, next, the title and both times;
     * the inactive tint goes on the shuffle and repeat indicators until the mode updates recolor
     * them.
     */
    private void applyToolbarTheme (int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
            }
        }
        else {
            activeTint = textColor;
        }
        // Without a resolvable toolbar theme the inactive tint simply equals the active one, so
        // indicators show no on or off contrast.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarPseudoContext = ThemeUtils.resolveStyle(this, themeId);
            inactiveTint = ThemeUtils.getSecondaryTextColor(toolbarPseudoContext, activeTint);
        }

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Remember a sound-setting request across the permission dialog and the system settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm; a grant sets the remembered
     * track as that sound type. Whatever the code, both pending values are cleared at the end, so
     * a later unrelated result cannot replay an old request.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int [] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingTrackIndex because the permission callback
                    // carries only the request code.
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the system write-settings screen (request code 50). The result code
     * of that screen is not used; canWriteSettings is asked again instead, and on success the
     * remembered request continues into the storage-permission step. The superclass sees every
     * result afterwards.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (canWriteSettings()) {
                // Got the permission & still need the action
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Nothing to do - permission was denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share actionListener, which tells them apart by the which argument;
     * cancelListener covers back-press or a touch outside the dialog, so every way of leaving the
     * dialog reaches one of the two listeners.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener actionListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system screen with request code 50 and onActivityResult picks up from there; Cancel, the
     * negative button or dismissal clear the pending values.
     */
    private void requestSettingsWriteThenSet (final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener actionListener =
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A "package:" URI makes the settings screen open directly on this
                            // app's entry; the package name is written out here, so it has to
                            // match the application's package.
                            intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            break;
                        }
                        default: {
                            // Nothing more to do
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                // Nothing more to do
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, actionListener, cancelListener);
    }

    /**
     * Stores the request and then checks storage permission. Without it, the user either sees a
     * rationale dialog first or is asked at once, with the type used as the request code; with it,
     * the sound is set straight away. Example: type 2 and track 5 with permission already granted
     * call setItemAsSound(5, TYPE_NOTIFICATION) and clear the pending values.
     */
    private void setAsSoundWithPermission (int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener actionListener =
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // Reads pendingRequestCode when the button is clicked, which
                                    // is the type stored at the start of the outer method.
                                    ActivityCompat.requestPermissions(Audio217133.this, permissions, pendingRequestCode);
                                    break;
                                }
                                default: {
                                    // Nothing more to do
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        // Nothing more to do
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, actionListener, cancelListener);
            }
            else {
                // No explanation needed, request the permission
                String [] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // from the code alone which sound type to set.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else {
            // Already have permission
            switch (type) {
                // There is no default branch, so a type other than 1, 2 or 3 only clears the
                // pending values.
                case RINGTONE_PERMISSION_REQUEST_CODE: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST_CODE: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Done
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finds the view on first use and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setTotalTimeText (String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText (String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the control strip must be inflated before listeners are attached, the
     * recycler view must exist before a playlist can be bound to it, saved flags are restored
     * before the playlist decision uses them, and applyToolbarTheme comes last because it tints
     * the views inflated here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217133_activity_title);

        // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
        // leaves the inflated root with whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            // Only when inflation yields nothing is the stub hidden, so the controls area takes no
            // space.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton iv = (ImageButton)findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton)findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the list view itself on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Every key read here is written by onSaveInstanceState under the same name.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in flight or the dialog was open. Example: no pending item
            // but showingTrackInfo true gives true; pending item present gives true whatever
            // showingTrackInfo holds.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle stores the same text back into statusText and shows it in the
                // title view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared for every creation; only later code can make it true.
        this.pendingPlaylistRefresh = false;
        // When the manager is idle this activity decides how to get the playlist; when a previous
        // run is still loading or expanding, its broadcast will deliver the playlist, so only the
        // flags and the spinner are restored here.
        if (Audio217133_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio217133_track_types
                    , R.array.Audio217133_track_files
                    );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Fresh start: a maximum age of 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                // When track info was pending or on screen, 0 is passed instead. The playlist
                // stays null until the manager broadcasts its answer.
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Can't expand, so build the playlist from the bundled track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path, source, modes and owner must stay the same as in expandPlaylist, so that
                // both builds describe the same playlist.
                expander.path = "Audio217133/playlist_695224_674155_217133";
                // Takes four parallel resource arrays (files, titles, descriptions, types) and
                // returns the expander that the following lines configure.
                Playlist.PlaylistExpander filesExpander = expander.addTracks (this
                        , R.array.Audio217133_track_files
                        , R.array.Audio217133_track_titles
                        , R.array.Audio217133_track_descriptions
                        , R.array.Audio217133_track_types
                        );
                filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filesExpander.shuffleMode = getShuffleMode();
                filesExpander.repeatMode = getRepeatMode();
                // The owner is the class name. The playlist's folder is its path, which
                // setItemAsSound passes to SetRingtoneService and the asset track-info lookup uses
                // as the path prefix.
                filesExpander.ownerClassName = getClass().getName();
                // This branch has a complete playlist at once and binds it; the expandable branch
                // leaves binding to PlaylistManagerReceiver.
                this.playlist = filesExpander.build();
                setupPlaylistView();
            }
        }
        else {
            // After recreation the flags were restored from the bundle; only a fresh creation
            // recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio217133_track_types
                        , R.array.Audio217133_track_files
                        );
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is still expanding, the spinner is restarted; startRefreshAnimation
            // defers it until onCreateOptionsMenu supplies the menu item.
            if (Audio217133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The banner goes into the contentAdLayout container from audio_main.
        AdManager.showBanner(this, adView);

        // Stuff for detecting rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Used only to record the starting rotation in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager to read Audio217133_playlist.json, passing the maximum age as an extra. The
     * manager answers with PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent intent = new Intent ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.LOAD"
                , null
                , this
                , Audio217133_PlaylistManager.class
                );
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217133_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Writes the current playlist to the same JSON file that loadPlaylist reads; the playlist
     * travels through the manager's static setCurrentPlaylist, which has to be set before the
     * service is started.
     */
    private void savePlaylist () {
        Intent intent = new Intent ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.SAVE"
                , null
                , this
                , Audio217133_PlaylistManager.class
                );
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217133_playlist.json");
        Audio217133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is on. If the
     * service's playlist differs from this activity's playlist but describes the same one, the
     * current index is carried over; if it describes a different playlist, the method returns and
     * the service keeps its own. Example: the service reports index 3 but is really playing item
     * X, found at 4 in newPlaylist, so newPlaylist's index becomes 4.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.sync() is called before any comparison between the two playlists.
                Playlist.sync();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the item is searched for in the new playlist,
                    // first as an item and then by its URI.
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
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
                    // An index of -1 from a failed search leaves newPlaylist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied even when both playlists are equal, so the new
                // playlist reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The new playlist starts from position 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the manager's broadcasts. LOADED and EXPANDED install the manager's playlist with
     * the stored modes; NOT_LOADED falls back to expanding from resources; ERROR with
     * ERROR_EXPANDING stops the spinner; SAVED is received and ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the old playlist, before it is replaced: with no service, or a
                // service holding a different playlist, the service is not switched. A service
                // with no playlist, or the same one, gets the new playlist.
                boolean changePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changePlaylist = false;
                }

                // Read before the replacement so the user's stored choices override any modes
                // stored with the loaded playlist.
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                Playlist fromManager = Audio217133_PlaylistManager.getCurrentPlaylist();
                if (fromManager != null) {
                    playlist = fromManager;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    // Both syncServicePlaylist and the changePlaylist step may give the playlist
                    // to the service; with the same playlist both calls hand over this same
                    // object.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // Saving right after loading writes the stored modes back into the JSON file.
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackTracingEnabled();
                    updateSeekBar();
                    isSeekTracingEnabled();
                    // A paused service on this playlist makes the current time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheTracingEnabled();
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read, so one is built from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changePlaylist = false;
                }

                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                Playlist fromManager = Audio217133_PlaylistManager.getCurrentPlaylist();
                if (fromManager != null) {
                    playlist = fromManager;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // The EXPANDED branch does not call savePlaylist; the expand request already
                    // asks the manager to save afterwards.
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheTracingEnabled();
                }
                // Runs whether or not the manager had a playlist, so the spinner never stays up
                // after an expansion ends.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    /**
     * Share becomes a pinned action with an icon when shareActionEnabled is set and is removed
     * otherwise; refresh is kept only when needRefreshAction is set. A spinner requested earlier
     * is started now that the refresh item exists. The base overload receives the inflater and
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the managed dialogs opened with showDialog. The track info dialog only holds the
     * inflated layout; its text is filled by onPrepareDialog every time it is shown. Cancelling
     * the progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                        // treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        // The dialog is removed only when a task exists; removeDialog drops it, so
                        // the next showDialog builds a new one through onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * A null or empty message is ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast (String message) {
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
     * Reads the mode name stored under REPEAT_MODE, defaulting to OFF. The fallback to the
     * playlist, then the service, then OFF runs only when no preferences object is returned,
     * because valueOf never yields null; it throws IllegalArgumentException when the stored text
     * is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same pattern for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback and the same valueOf exception.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, updates
     * the indicator, stores the mode and shows the optional toast. Choosing SHUFFLE reshuffles
     * this playlist each time, even when it was already shuffled.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist otherPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        else {
            otherPlaylist = null;
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's playlist if it differs from this one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !otherPlaylist.hasSameOrder(this.playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs= getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode already returns the new
                // mode.
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service, which is told directly, and to this playlist, then
     * updates the indicator, stores the mode and shows the optional toast. Menu selections pass a
     * null toast, the repeat control passes a message.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs= getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Runs before the menu is shown, checking the radio items that match the stored shuffle and
     * repeat modes, so the menu agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        // Set checked state for current shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = subMenu.findItem(modeMenuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Set checked state for current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItemId;
                switch (repeatMode) {
                    case OFF: {
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = subMenu.findItem(modeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 50 identifies the write-settings screen in onActivityResult; 1 to 3 are permission request
     * codes and pending types, with the same values as the matching CONTEXT_MENU group ids.
     */
    private static final int REQUEST_PERMISSION_SETTING = 50;
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Below API 23 there is no separate write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings () {
        boolean canWriteSettings = Build.VERSION.SDK_INT >= 23
                ? Settings.System.canWrite(this)
                : true;
        return canWriteSettings;
    }

    /**
     * Preference file for the shuffle and repeat modes; PREF_PLAYLIST_MODE holds the shuffle mode
     * name. The scroll position and player state go to the activity's own preferences instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * With the three sound flags false, those context menu entries are never added and their
     * handlers do nothing; sharing is enabled both in the context menu and as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each entry uses the track position as its item id and the action as its group id. Menu.FIRST
     * is 1, so the groups produced are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track
     * info, matching the CONTEXT_MENU constants. Example: long-pressing row 7 with sharing enabled
     * adds group 4, id 7, which onContextItemSelected turns into sharing track 7.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int trackPos) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackPos)) {
                AudioItem item = playlist.getItem(trackPos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int id = Menu.FIRST + 5;
                    menu.add(id, trackPos, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, since a device without a phone has no
                // ringtone to set.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(Menu.FIRST, trackPos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(Menu.FIRST + 1, trackPos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(Menu.FIRST + 2, trackPos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(Menu.FIRST + 3, trackPos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", a remote item adds a space and its URI, and the result is formatted
     * into the listening_to string. An untitled item falls back to its URI, and a null item gives
     * listening_to of an empty string.
     */
    private String buildTrackLabel (AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // Parts are added in artist, album, year order, each after the first preceded by
                // ", ".
                trackLabel = title;
                if (validArtist || validAlbum || validYear) {
                    trackLabel += " (";
                    if (validArtist) {
                        trackLabel += artist;
                        if (validAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (validYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (validAlbum) {
                        trackLabel += album;
                        if (validYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (validYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            }
            else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Share prefers the service's now-playing text when the service is prepared, skipping the
     * no_track placeholder and appending the URI of a remote item; otherwise it labels the
     * playlist's current item; with no label at all it uses NowPlayingText. Unhandled items, and
     * shuffle choices, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackLabel = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, NowPlayingText.getText(this, shareFallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service start with the service's stop action, not as a
                    // direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, then the playlist is rebuilt from resources,
                // and expandPlaylist starts the spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // consumed stays false for the shuffle choices, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat choices are consumed only when a playlist exists; without one the
                // selection passes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 goes to the
     * superclass, as does an unknown group, through the default branch's early return; every known
     * group reports the item consumed even when a guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean consumed;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Writing system settings is checked first, before storage permission;
                        // without it the user is sent through the settings screen and the request
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestSettingsWriteThenSet(RINGTONE_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestSettingsWriteThenSet(NOTIFICATION_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestSettingsWriteThenSet(ALARM_PERMISSION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackLabel;
                                trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, NowPlayingText.getText(this, shareFallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is parked in pendingTrackItem and the progress dialog is
                            // shown; onPrepareDialog for that dialog starts the actual lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are fetched. When the cache service is
                        // bound it is called directly; otherwise it is started with FROM_URI and
                        // AUTOPLAY extras, AUTOPLAY true here and false in the plain download
                        // case.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // The service is not running - start it with the URI
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                        );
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
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                // The service is not running - start it with the URI
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                        );
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK: {
                    // Play and resume behave the same: both go through playTrackAt.
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_RESUME_TRACK: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing; autostart is switched off first.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the track being played the service seeks to 0 and the cached progress is
                // reset; for any other track only the cached progress is reset. The list redraws
                // only when something changed, so with no cache service and another track nothing
                // happens.
                case CONTEXT_MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean redrawPlaylist;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Force it to beginning of track
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            redrawPlaylist = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            redrawPlaylist = true;
                        }
                        else {
                            redrawPlaylist = false;
                        }
                        if (redrawPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when bound, otherwise through the cache
                // service's DELETE intent with the item's URI.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                // The service is not running - start it with the URI
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                        );
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            consumed = true;
        }
        else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Seeds the manager with a playlist built without addTracks, carrying only path, source, modes
     * and owner. The manager fills it from the resource ids, saves it afterwards and answers with
     * PLAYLIST_EXPANDED, or with ERROR and the ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent ("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.EXPAND"
                , null
                , getApplicationContext()
                , Audio217133_PlaylistManager.class
                );
        // No addTracks call here: the expander carries only identity and modes, and the manager
        // fills in tracks from the resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217133/playlist_695224_674155_217133";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The seed playlist goes through the manager's static slot before the service starts, so
        // the service finds it when it handles EXPAND.
        Audio217133_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217133_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217133_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217133_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217133_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217133_playlist.json");
        // The manager saves the expanded playlist itself, so the EXPANDED branch of the receiver
        // does not.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped again by the EXPANDED broadcast or by ERROR with ERROR_EXPANDING, and also in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Fills the dialog fields for a live stream. Streams have no artist, album or year, so those
     * are emptied, and the description comes from the item. Example: item title "Radio" with song
     * title "Live Set" gives "Radio", a blank line, then "Live Set"; an empty song title leaves
     * just "Radio".
     */
    private void fillStreamTrackInfo (AudioItem audioItem, ShoutcastInfo metadata) {
        // A null metadata or the empty() result gives a title-only entry with an empty stream
        // section, which onPrepareDialog then hides.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines joined by the platform line separator: online or offline (online non-zero
            // means online), current with unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Receives the stream lookup result. The task fields are cleared at once on the calling
     * thread; the dialog swap runs on the main thread through the handler: progress dialog
     * removed, fields filled, scroll reset, info dialog shown.
     */
    void showStreamTrackInfo (final AudioItem audioItem, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Its result is discarded; the call reads lastBadHtml but changes nothing.
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping the
     * playlist afterwards, then scrolls to the stored "listIndex". A pending refresh starts track
     * 0 when the service is stopped, or paused on another playlist.
     */
    private void setupPlaylistView () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this
                        , this, this, playlist, R.layout.audio_list_row_audio217133));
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
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this is "stopped, or (paused and not this
                // playlist)". Example: the service playing another playlist is neither, so nothing
                // starts, yet the pending flag is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
                    // Nothing is playing, or a different playlist is paused - play the first item
                    playTrackAt(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. The item is read
     * through the adapter, so nothing is sent when the adapter has no item there or the service is
     * not connected. An unbound service is bound with the play intent; a bound one just refreshes
     * the seek bar.
     */
    private void playTrackAt (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent (audioService.getPlayAction(), null, this
                , audioService.getClass()
                );
            intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces updateSeekBar to look the view up again and write the new now-playing text.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Group ids for context menu entries; 1 to 4 and 6 equal the Menu.FIRST offsets used in
     * onCreateItemContextMenu, so both have to change together.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type, and its result arrives through SetRingtoneReceiver.
     */
    private void setItemAsSound (final int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
                                , Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this
                                , R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this
                    , R.string.error_no_playlist
                    , Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Every key here is read back under the same name in onCreate. The scroll offset is stored
     * only while the info dialog is showing and its scroll view exists; otherwise the key is
     * absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so a null read in onCreate means none was
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScroll != null) {
                    this.trackInfoScrollY = trackInfoScroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onPause () {
        // Saves the list scroll position and player state each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * On returning from the stopped state an expandable playlist is refreshed by status: EXPANDED
     * re-expands, SAVED reloads with a one-day maximum age, any other status does nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (this.playlistExpandable) {
            // Its result is discarded.
            AdManager.isEnabled();
            PlaylistStatus status = Audio217133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Refresh the playlist if older than 1 day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService unless bound or binding, binds the cache service, registers the three
     * receivers and refreshes the seek bar. On the first start audioService is still null here, so
     * updateSeekBar disables the seek bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (this.serviceBound == false && this.serviceBinding == false) {
            this.serviceBinding = true;
            // Start up the AudioService
            Intent startIntent = new Intent(
                    "com.mivorio.dev674155.app695224.audio.action.START"
                        , null
                        , this
                        , AudioService.class
                    );
            startIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // playerConnection.onServiceConnected, which sets serviceBound.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the binding cannot be made, and then onStop will not
            // try to unbind it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            // Broadcasts carrying only these actions and no category still match, because a filter
            // with CATEGORY_DEFAULT accepts intents without categories.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner. Each step checks its flag or field, so the teardown does nothing when there is
     * nothing to release.
     */
    @Override
    protected void onStop () {
        super.onStop();
        if (playlistExpandable && !Audio217133_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Cancels any lookup still running so its callback cannot show dialogs for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick (int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * No telephony manager counts as telephony present; PHONE_TYPE_NONE, as on devices without a
     * phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE keeps whatever drawable is shown and only applies the active tint; every other mode
     * resets the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, while
            // ONE_TRACK switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up with the
                    // active tint.
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both modes come from preferences, not from the playlist, so the indicators show what was
     * last chosen.
     */
    private void updateModeIndicators () {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved in the instance state.
     */
    private void setTrackTitle (String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), together with the playlist's player state name and current index, in the
     * activity's own preferences. Example: row 3 cut off and row 4 fully shown stores 4.
     */
    private void savePlaylistState () {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Runs before each showing of a managed dialog. For track info it shows each section only when
     * its field is non-empty. For the progress dialog it starts the lookup that will replace the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run () {
                                            // Posted so the scroll runs after the new text has
                                            // been laid out; this restore only happens inside the
                                            // description branch, so without a description the
                                            // saved offset is not applied.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    };
                                    scrollView.post(runnable);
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
                }
                break;
            }
            // Preparing the progress dialog starts the lookup. Live streams use MetadataTask,
            // asset items use AssetTrackInfoTask, and everything else uses RemoteInfoTask. With no
            // pending item the dialog is removed with a toast.
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Final copy so the inner callbacks keep the item after the field is cleared.
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLive()) {
                        // Metadata is fetched unless the stream path equals lastBadHtml. A null
                        // path also skips the fetch, and the item is then shown with
                        // ShoutcastInfo.empty().
                        if (isNewBadHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            MetadataTask.TrackCallback listener = new Audio217133StreamInfoCallback(this, pendingItem);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            // The stream's URI is the task's single parameter.
                            metadataTask.execute(new String[]{pendingItem.uri});
                        }
                        else {
                            showStreamTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = pendingItem;
                        // Whatever thread the callback arrives on, the dialog work is posted
                        // through the handler to the main thread; the task fields are cleared
                        // first so a late cancel has nothing to cancel.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo (final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run () {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            // No info (the tags could not be read) leaves
                                            // the item's title only.
                                            trackInfoTitle = trackInfo != null ? trackInfo.title : pendingItem.title;
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String pathname = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3" as is.
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + pathname
                                        : pathname;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, as for a missing asset.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // On failure the same cleanup as a finished lookup runs, and an
                                // error toast replaces the info dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                             Toast.makeText(
                                                 Audio217133.this
                                                 , R.string.error_could_not_get_selected_item
                                                 , Toast.LENGTH_LONG).show();
                                         }
                                     }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            // Used for anything neither live nor an asset, with the URI as its
                            // single parameter.
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else {
                    // No pending item means nothing to look up; the error runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio217133TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null path, so a live item without a URI goes straight to ShoutcastInfo.empty().
     * Example: lastBadHtml "x" and path "y" give true, and path "x" gives false.
     */
    private boolean isNewBadHtml (String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Asks the cache service which local file stands for this URI and checks that the file exists;
     * false when the service is unbound or the path is empty.
     */
    private boolean isCachedFilePresent (String filepath) {
        return audioCacheService != null && filepath != null && filepath.length() > 0
                && new File(audioCacheService.getFilePath(filepath)).exists();
    }

    /**
     * Reacts only while the service is playing this activity's playlist, so events for another
     * playlist leave the controls alone. State changes update the title, buttons, blinking and
     * seek bar and then redraw the list; position, text and error events update only their views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
          @Override
          public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrent = isPlayingCurrentPlaylist();
            if (!isPlayingCurrent) {
                // Do nothing - this event is for another playlist
            }
            else if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null) {
                        // On Stopped the title is cleared, unless it shows the no_track
                        // placeholder, which stays.
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                } else if (state == AudioService.PlaybackState.Playing) {
                    isPlaybackTracingEnabled();
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the formatted current
                    // time.
                    int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
                else {
                    isSeekTracingEnabled();
                }
            } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextTracingEnabled();
                String trackInfo = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, non-empty text becomes "" unless the
                // title already shows no_track.
                if (trackInfo == null || trackInfo.length() == 0) {
                    trackInfo = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            // Beware overwriting message from previous track
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackInfo = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackInfo);
            }
            else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with playback on a background thread. Complete
     * entries without their file are reset, queued entries are downloaded when auto-download is
     * on, stale playing or streaming marks are stopped and the item being played gets its live
     * status. The Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheStateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDelete();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in, so no item of
                    // this list counts as current.
                    AudioItem playingItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int logicalIndex = 0; logicalIndex < count && !isCancelled(); ++logicalIndex) {
                        AudioItem audioItem = playlist.getItem(logicalIndex);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(playingItem);
                            if (audioCacheService.hasItem(filepath)) {
                                CacheItem cacheItem = audioCacheService.getItem(filepath);
                                // A complete entry is reset unless auto-delete is on and the
                                // cached file still exists.
                                if (cacheItem.complete && !(autoDelete && isCachedFilePresent(filepath))) {
                                    audioCacheService.setComplete(filepath, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are fetched only with auto-download on, and never
                                // for non-downloadable or live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !isCurrentItem) {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item gets STREAMING or PLAYING, or PAUSED when paused;
                            // other service states leave its status as it was.
                            if (playingCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filepath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Not playing anything - reset complete entries whose file is gone
                    int count = playlist.size();
                    for (int logicalIndex = 0; logicalIndex < count && !isCancelled(); ++logicalIndex) {
                        AudioItem audioItem = playlist.getItem(logicalIndex);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            if (audioCacheService.hasItem(filepath)
                                    && audioCacheService.getItem(filepath).complete
                                    && !(autoDelete && isCachedFilePresent(filepath))) {
                                audioCacheService.setComplete(filepath, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean)resultObject;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation () {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation () {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            isCacheTracingEnabled();
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist. For a prepared track the
     * maximum is the duration, a position or duration of -1 shows "0:00", and progressUpdater is
     * scheduled after 1000 ms while playing. A new listener is attached on every call and the play
     * or pause button is matched to the service.
     */
    private void updateSeekBar () {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // A null title view, as after playTrackAt or onStop, is the cue to rewrite the
                    // now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress updater keeps the current position up to date
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from broadcasts
                        // and progressUpdater, so only dragging seeks; dragging while another
                        // playlist plays updates only the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the seek bar and time back at zero when playback stops; the total time is left as it
     * was.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking () {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the current time view as well, and leaves it visible so a stop during a hidden blink
     * phase does not leave the time hidden.
     */
    private void stopBlinking () {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the player control clicks
     */
    @Override
    public void onClick (View v) {
        // Play hands this playlist to the service and plays its current index, or 0 with no
        // playlist. Previous and next go through the service only while it plays this playlist;
        // otherwise they move this playlist's cursor and redraw. The indicators toggle shuffle and
        // cycle the repeat mode.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    // The service is still told to play with a null playlist; the index then falls
                    // back to 0.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this
                        , audioService.getClass()
                        );
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this
                        , audioService.getClass()
                        ));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this
                        , audioService.getClass()
                        ));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this
                        , audioService.getClass()
                        ));
                }
                else if (this.playlist != null) {
                    // Without playback, previous and next only move the highlighted current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this
                        , audioService.getClass()
                        ));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

    /**
     * True only when the service is connected, this activity has a playlist, and the service's
     * playlist describes the same one.
     */
    private boolean isPlayingCurrentPlaylist () {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons (boolean showPause) {
        // The pause button only shows while this activity's playlist is playing
        showPause = showPause && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Runs on the main thread through View.postDelayed and posts itself again every 1000 ms while
     * the service plays; the chain ends when playback stops, the service is gone or the seek bar
     * has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        // A position of -1 goes straight to setProgress, and the time text shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isSeekTracingEnabled();
                }
            }
        }
    };

    // Toggles the current time view on and off while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkShowTime) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShowTime = !blinkShowTime;
            }
        }
    });

    /**
     * On connection the seek bar and blinking are refreshed. If the service holds the same
     * playlist, the activity adopts the service's instance so index and state are shared; if the
     * service has none or an empty one, it receives this activity's playlist; if it holds a
     * different playlist, neither side changes. A pending refresh then plays track 0, and the mode
     * indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's service field is dereferenced with get() and cast to AudioService.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            updateSeekBar();
            isSeekTracingEnabled();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Same playlist - take over the service's instance so its state is kept
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        // isCacheTracingEnabled returns false, so autostart is switched off here.
                        audioService.setAutoStart(isCacheTracingEnabled());
                        isCacheTracingEnabled();
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheTracingEnabled());
                }
                isCacheTracingEnabled();
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The cache state is requested from Audio217133_cache.dat before the reconciling task
            // starts; each connection starts a new task and overwrites the previous reference.
            audioCacheService.requestLoad("Audio217133_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.execute();
            isCacheTracingEnabled();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            cacheItem = null;
            isCacheTracingEnabled();
        }
    };

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive only compares the
     * action string and changes no state in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
