/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and cache state. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it is
 * loaded, expanded and saved by Audio217109_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and replace the activity's playlist. onStart binds both services and
 * registers three receivers, and onStop undoes all of that and saves the playlist. Between those
 * calls, AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons current, but
 * only while the service holds this activity's playlist. Shuffle and repeat modes are stored in a
 * shared preferences file and pushed into both the activity's and the service's playlist. Context
 * menu entries set a track as a system sound after permission checks, share a text, or open a
 * track info dialog that a background task fills.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the adapter's row events arrive in onItemClick and
 * onCreateItemContextMenu, and menu picks arrive in onContextItemSelected.
 */
public class Audio217109 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoResumeEnabled = true;

    /**
     * Once a second while the service is playing, copies the service position into the seek bar
     * and the current-time label. It reschedules itself only when isPlaying() is true, so the loop
     * ends by itself once playback pauses or stops. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null and onDestroy sets audioService to null, so a callback
            // that is already queued returns here instead of touching a stopped screen.
            if (audioService == null || seekBar == null) return;
            int pos = audioService.getPosition();
            // A position of -1 from the service shows 0:00 in the label instead of a formatted
            // time.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Placeholder tint. applyControlColor replaces it, which onCreate always calls, and it is used
     * for the controls and the active shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive mode indicators. applyControlColor derives it from the toolbar theme's
     * secondary text color, or uses accentColor when the theme attribute is missing.
     */
    private int toolbarTint = -536870913;
    /**
     * Phase of the paused-time blink. The blinker runnable reads it to choose visible or invisible
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * True from the moment bindService is called until onStop unbinds. It stops onStart from
     * binding a second time while a connection is still on its way.
     */
    private boolean serviceBindPending = false;
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and the matching
     * actions in onContextItemSelected. A disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action. When false, onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuEnabled = true;
    private final Handler handler = new Handler();
    /**
     * Ringtone request (1, 2 or 3) held across the permission dialog, the system settings screen
     * and the permission callback. -1 means nothing is pending. It is used as the runtime
     * permission request code, so onRequestPermissionsResult can map it back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to become a sound. Every path that finishes or
     * abandons a request resets it to -1 together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until the menu is created, and null again when
     * refreshAvailable is false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is kept across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * True when the playlist can be expanded, so the menu keeps its refresh action. It is kept
     * across recreation under "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog (dialog 2) should show filled content. onPrepareDialog
     * fills the views only when it is set, and OK or cancel on the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * isSameAs matches, so that both sides then share one object and its current index.
     */
    private Playlist playlist;
    private CacheLoader pendingLoad;
    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Passed to NowPlayingText.getText when a share text has to fall back to the app's generic
     * now-playing text.
     */
    int accentColorRes = -1;

    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by onServiceConnected and cleared only in onDestroy. Unbinding in onStop clears
     * serviceBound but leaves this reference, so most code checks for null rather than
     * serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set to bindService's return value in onStart, so it can be true before onServiceConnected
     * has delivered cacheService. The connection callback then sets it true again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Blinks the current-time label while playback is paused. It uses View.INVISIBLE (4) rather
     * than GONE, so the label keeps its space and the row does not shift. startBlinking runs it on
     * Paused, and stopBlinking ends it and forces the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) return;
            if (blinkVisible) {
                currentTimeView.setVisibility(0);
            } else {
                currentTimeView.setVisibility(4);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * When true, the next populatePlaylist call or service connection starts track 0. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Last text shown in the track title view. onSaveInstanceState keeps it, and it is compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Cache reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the track info dialog. It is saved while the dialog shows and applied again
     * after layout in onPrepareDialog. showTrackInfo and the track info listener reset it to 0.
     */
    int trackInfoScrollY;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * The six trackInfo strings are the content of dialog 2. They are filled by setTrackInfo or
     * the track info listener, written to instance state, and each empty or null one hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (dialog 3). It is stored as a
     * Parcelable in instance state so a recreated activity still knows which fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch that will fill the track info dialog. Cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI for which shouldFetchMetadata returns false, so no stream metadata request is made for
     * it. volatile makes a write from any thread visible to the UI-thread reads. It is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. It decides between the
     * manager-driven playlist and the one built in place, and gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Callbacks for the AudioService binding. On connect they reconcile the activity's playlist
     * with the service's, and on disconnect they only clear the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its service holder, and get() yields the
            // running AudioService instance.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.service.get();
            serviceBound = true;
            // Runs before the playlist reconcile below. The seek bar is only enabled if the
            // service already holds an equivalent playlist.
            updateSeekBar();

            // A service that is already paused when the activity binds (for example after
            // returning to the screen) gets the paused blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases. If the service has a non-empty playlist that isSameAs reports
                // equal, the activity adopts the service's instance and gives it to the adapter.
                // If the service has a different non-empty playlist, nothing changes and the
                // service keeps playing it. If the service has no tracks, it receives the
                // activity's playlist. In each case where a playlist is handed over, autostart is
                // switched off so binding alone does not start playback.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A refresh requested before the connection existed is served now, by starting the
                // first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Mode indicators are read back from preferences rather than from either playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioService reference is kept. Only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding. Each connection loads the cache state file and
     * then starts a fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.service.get();
            cacheBound = true;
            // The cache data is requested before the sync task starts, because the task reads
            // cache entries through hasItem and getItem.
            cacheService.requestLoad("Audio217109_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches every playlist and service field through this back-reference, so it
            // must be set before execute().
            cacheSyncTask.activity = Audio217109.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Builds the "listening to" share text for one track and passes the result through the
     * listening_to format string. The title comes first, then any of artist, album and year in
     * brackets, joined by ", ". Remote items get their URI appended after a space. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". For a remote item this
     * becomes "Song (A, 1999) " followed by its URI. A track with no title shows its URI alone,
     * and a null item or one with no title and no URI shows an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only opened when at least one detail exists, so a title with no
                // metadata stays bare, with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once external storage write permission is granted.
     * requestCode 1, 2 and 3 map to sound types 1, 2 and 4, which the RingtoneManager ringtone,
     * notification and alarm types use. The request is stored in the pending fields first, so a
     * later permission grant can finish it through onRequestPermissionsResult. If the permission
     * must be asked, a rationale dialog may come first; otherwise the system request goes out
     * directly, using the pending type as the request code.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = index;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage write access is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only OK
                        // continues to the system permission prompt. Cancel, any other button and
                        // a dismissed dialog drop the pending request.
                        switch (which) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The request code is the pending type, so the result callback
                                // knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio217109.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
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
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once. An unknown request code
            // sets nothing, but the pending fields are still cleared below.
            switch (requestCode) {
                case 1:
                    setSound(index, 1);
                    break;
                case 2:
                    setSound(index, 2);
                    break;
                case 3:
                    setSound(index, 4);
                    break;
                default:
                    break;
            }
            // Clearing here keeps a finished request from being replayed by onActivityResult or
            // the permission callback.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio217109_PlaylistManager to load the saved playlist file. maxAgeMillis is passed as
     * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes
     * PlaylistManagerReceiver expand the playlist from its resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.LOAD", null,
                this, Audio217109_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217109_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * An empty or ShoutcastInfo.empty() value shows the item title only. Otherwise the song title
     * follows after a blank line. Example: item "Radio", song "X" gives "Radio", two line
     * separators, then "X".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // Compared with != rather than equals, so this branch depends on reference identity with
        // what ShoutcastInfo.empty() returns.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream tracks show no artist, album or year. Empty strings make onPrepareDialog hide
        // those sections, and they also clear values left from a previous dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the stream info dialog once a fetch has finished or was skipped. The task and pending
     * item are cleared at once, so a cancel on the progress dialog after this point finds nothing
     * to cancel. The dialog switch is posted to the handler created with the activity: it removes
     * the progress dialog (3), fills the fields, resets the scroll and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so dialog 3 is built afresh and
                    // onPrepareDialog starts a new fetch the next time it is shown.
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the plain shuffle icon with the inactive tint. SHUFFLE
     * keeps the current drawable and only switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the toolbar indicator and the "PLAYLIST_MODE" preference that loadShuffleMode reads back.
     * Choosing SHUFFLE shuffles again each time. A non-empty message is shown as a toast; menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            // the activity's own playlist has already been shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This shared file is the one loadShuffleMode and loadRepeatMode read. commit() writes
        // synchronously, so an immediate read-back sees the new mode.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
     * with the accent tint. ALL_TRACKS uses the plain icon with the accent tint. Any other value
     * is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's playlist, then updates
     * the indicator and stores "REPEAT_MODE" for loadRepeatMode. The toast follows the same rule
     * as setShuffleMode: only a non-empty message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * cancel by back press or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: 8 is View.GONE and 0 is View.VISIBLE. Pause shows
     * only when playback is on and the service holds this activity's playlist, so playing audio
     * from another playlist still shows play here. Both views are looked up lazily and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False until the cache service is bound, and false for a null or empty URI. Otherwise the
     * cache service maps the URI to a file path and the file's existence is checked on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null URIs and the URI recorded in lastBadHtml are refused, so a stream whose metadata fetch
     * was marked bad is not queried again.
     */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when this app cannot write system settings. OK opens the system
     * "modify system settings" screen for this package with request code 50. onActivityResult
     * checks again and then continues through setSoundWithPermission, which adds the storage
     * permission step. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        startActivityForResult(intent, 50);
                        break;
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

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is
     * playing. Callers have already stored newPlaylist in the playlist field, so the isEqualTo
     * test compares the service's list with the new one. If they differ and isSameAs also fails,
     * the service keeps its own list and nothing is changed. Otherwise the service's current index
     * is carried over, or recomputed when it no longer points at the service's current item.
     * Example: the service is at index 3, but its current item now sits at 5 in the new list, so 5
     * becomes current. The player state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service index is trusted only if the item at that index is the one the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an object and then by URI; if neither matches, the index
                    // stays -1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found or is out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the new list is then handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty and null messages are ignored, and one cached Toast shows all the others.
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
     * Recolors the player controls. -1 means "no color given": the accent is then taken from the
     * text color of the toolbar_theme style, and it keeps its previous value if the theme
     * attribute is missing. The inactive tint is the theme's secondary text color, derived from
     * the accent. Play, pause, previous, next, the title and both times get the accent; the
     * shuffle and repeat indicators get the inactive tint. That resets active indicators until
     * updateModeIndicators runs again.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, theme));
            }
        } else {
            this.accentColor = color;
        }
        toolbarTint = this.accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, theme), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Asks SetRingtoneService to install a playlist track as the sound of the given type (1, 2 or
     * 4). Each refusal is a long toast, and the checks run in this order: external storage not
     * mounted, no playlist, invalid index or missing item, live stream, and a ringtone on a device
     * without telephony. Only a track that passes all of them is sent to the service, together
     * with the playlist folder, which locates the file.
     */
    private void setSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused for every sound
                    // type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == 1) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up once and cached, and stays null while the layout lacks it, in which
     * case the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current and asks the service to play it. The activity's playlist moves to the
     * index even when playback cannot start. The service is only instructed when the adapter has
     * an item at index and the service reference exists. It then receives the playlist with
     * autostart off, and the PLAY intent carries the index as TRACK_INDEX, so the intent, not
     * autostart, starts playback.
     */
    private void playTrack(int index) {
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
            // Dropping the cached title view makes the next updateSeekBar rewrite the title from
            // the service's now-playing text.
            trackTitleView = null;
            // Without a live binding the same PLAY intent is reused to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, 1);
            } else {
                updateSeekBar();
            }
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

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names sound types 1, 2 and 4 for toast messages. Any other value throws
     * IllegalArgumentException, so callers must pass a RingtoneManager type, not the 1 to 3
     * request codes.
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
     * The text is stored before the view is touched, so it survives in statusText (and in instance
     * state) even while the view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from this activity's resource arrays. An empty
     * template with the asset path, the stored shuffle and repeat modes and this class as owner is
     * published through Audio217109_PlaylistManager.setCurrentPlaylist before the EXPAND request
     * goes out, along with the four array resource ids and the save file name.
     * SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
     * loadPlaylist reads. The refresh spinner runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217109_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio217109/playlist_695224_674155_217109";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio217109_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio217109_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio217109_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio217109_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio217109_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217109_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the RecyclerView and restores its scroll. The first call
     * creates the adapter with this activity as all three listeners, and later calls only swap the
     * playlist in. The scroll position is the "listIndex" that saveListState wrote, 0 if none.
     */
    private void populatePlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217109));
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
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts from track 0 when the service is
                // stopped, or when it is paused on a different playlist. A service playing
                // anything is left alone. pendingRefresh is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared modes file, with OFF as the default name. valueOf throws
     * IllegalArgumentException if a stored name is not a RepeatMode constant. The fallbacks to the
     * playlist, then the service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as loadRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default. Unknown
     * stored names throw in valueOf.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the scroll position, player state and current track to the activity's own preferences
     * (getPreferences, separate from the shared modes file). A list with no fully visible row
     * reports -1, which is stored as 0 so populatePlaylist scrolls to the top. Nothing is written
     * before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The gate for most player UI work. The service must exist and hold a playlist that isSameAs
     * matches with the activity's, so broadcasts and controls about another playlist are ignored
     * here.
     */
    private boolean isServicePlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Older versions grant the permission at install,
     * so the check is true for them.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both the blinker and the label are needed. Stopping leaves the label visible even if the
     * blink had just hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * getPhoneType() 0 is TelephonyManager.PHONE_TYPE_NONE, so Wi-Fi-only devices report false. A
     * missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows its progress. If the menu is not built yet,
     * refreshPending defers the request to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // the menu is not created yet; start once it is
            refreshPending = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation does not
     * start a spinner that is no longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Used on the Stopped state. The seek bar is fetched again if onStop dropped it, and the label
     * shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service. The view is always looked up again because onStop
     * sets the field to null. The bar is only enabled while the service holds this activity's
     * playlist. If the player is prepared, the maximum becomes the duration in the same units as
     * getPosition, times and title are filled, and progressUpdater starts while playing. The drag
     * listener is attached whenever the bar is enabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only a title view dropped by playTrack or onStop is rewritten, so a title
                    // that is already shown is not replaced by each refresh.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 rather than a formatted negative time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. Programmatic setProgress calls from the updater and
                        // the receivers pass fromUser false and do not seek. The label follows the
                        // thumb even when the service is on another playlist, but a seek is only
                        // sent for this one.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter, then sends SAVE with the
     * same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.SAVE", null,
                this, Audio217109_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217109_playlist.json");
        Audio217109_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, so they agree with the menu checks in
     * onPrepareOptionsMenu.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share), and the item id carries the track position,
     * which onContextItemSelected reads back. A position the playlist does not accept yields an
     * empty menu. A missing item gets a generic header and no info entry, and the ringtone entry
     * also needs a device with telephony.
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
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names listed in the activity_000_classes array resource.
     */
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. Its result code is not
     * used; canWriteSettings is checked again instead. If writing is now allowed and a request is
     * pending, setSoundWithPermission continues with the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play hands the activity's playlist to the
     * service and starts its current track (0 with no playlist). Pause and stop go to the service
     * as intents. Previous and next act on the service only while it holds this playlist;
     * otherwise they just move the activity's current index and redraw the list. Shuffle toggles
     * the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is the same value onStart uses when binding.
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                if (isServicePlaylistActive()) {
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
                if (isServicePlaylistActive()) {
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
                // The toggle reads the stored mode, not the playlist field, so it matches the
                // indicator after recreation.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * Handles context menu picks by group id, with the item id as the track position; an item id
     * of -1 goes to super. Groups 1 to 3 set a system sound, 4 shares, 6 opens track info, 11 and
     * 12 download with or without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause
     * or stop only the current track of the active playlist, 18 rewinds, and 19 deletes the cached
     * file. Cache actions use the bound cache service and fall back to an intent to
     * AudioCacheService when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; the storage permission is checked
                        // afterwards inside setSoundWithPermission. On API 23 and later a missing
                        // settings permission routes through the system settings screen first.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = getListeningToText(track);
                                // An empty listening text falls back to the app's generic
                                // now-playing text inside the same format string.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, NowPlayingText.getText(this, accentColorRes)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLive();
                            // Only the item is stored here. Showing dialog 3 runs onPrepareDialog,
                            // which reads pendingTrackInfoItem and starts the matching fetch.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Only downloadable, non-live tracks are sent to the cache.
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // fallback below: true for group 11 and false for group 12.
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Acts only when the picked row is the current track of the playlist the
                    // service holds; picks on other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track of the active playlist, the player also seeks to
                        // 0. For any other track only the cached progress is reset, which needs
                        // the cache service. The list is redrawn only when something was actually
                        // reset.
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
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group above counts as handled, even when a guard skipped the action, so super
            // never sees those items.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in this order: control bar, button listeners, list, restored state, then
     * the playlist. When the manager is idle, an expandable playlist is requested from the manager
     * and arrives later by broadcast; otherwise it is built at once from the four resource arrays
     * and shown. When the manager is already busy, only the expandable flag (on first creation)
     * and the spinner are set up, and the running job's broadcast fills the list. Color setup runs
     * last, because applyControlColor needs the inflated control views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217109_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own root id in place;
            // onToolbarSwatchReady looks that id up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The chained assignment restores the field and keeps a local copy for the
            // restoringTrackInfo decision below.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in flight or the info dialog was open before recreation. It
            // selects 0 instead of the 24-hour value as the playlist load's maximum age.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A new activity never inherits an autostart request.
        pendingRefresh = false;
        if (!Audio217109_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217109_track_types,
                    R.array.Audio217109_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio217109/playlist_695224_674155_217109";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio217109_track_files,
                        R.array.Audio217109_track_titles,
                        R.array.Audio217109_track_descriptions,
                        R.array.Audio217109_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                populatePlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217109_track_types,
                        R.array.Audio217109_track_files);
            }
            if (Audio217109_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 selects the theme-derived colors. onToolbarSwatchReady may call this again later with
        // a swatch text color.
        applyControlColor(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info, and both OK and cancel clear
     * showingTrackInfo so it is not restored later. Dialog 3 is an indeterminate progress dialog;
     * its cancel stops the running fetch and removes the dialog, so the next showDialog(3) builds
     * a new one and starts a new fetch in onPrepareDialog. The content is filled in
     * onPrepareDialog, not here, because created dialogs are reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // A fetch that has already delivered its result has cleared trackInfoTask,
                        // so a late cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Builds the options menu. With sharing enabled, the share item gets its icon and always shows
     * in the bar (2 is SHOW_AS_ACTION_ALWAYS); otherwise it is removed. The refresh item is kept
     * only for expandable playlists, and a spinner requested before this point is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch so it cannot post a dialog to a destroyed activity, and drops
     * the service reference.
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
     * Handles the toolbar items. Share prefers the service's now-playing text when the player is
     * prepared and the text is not the no_track string, adding the URI of a remote current item.
     * Otherwise it falls back to the playlist's current item, then to the generic text. Refresh
     * saves the scroll position before rebuilding the playlist. The shuffle items return false, so
     * super also runs for them. The repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                // An empty share text (no prepared player and no current track) falls back to the
                // generic now-playing text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, NowPlayingText.getText(this, accentColorRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and track state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For dialog 2 it writes the
     * stored strings into the views; each section (heading, divider line, text) is shown when its
     * string is non-empty and removed with View.GONE (8) otherwise, and a missing title shows
     * track_has_no_title. For dialog 3 it starts the fetch for pendingTrackInfoItem. A stream gets
     * a metadata task unless its URI is marked bad. An asset gets a file-descriptor task, and any
     * other track a remote info task. Without an item an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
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
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout, when the
                            // ScrollView can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLive()) {
                    // A stream whose URI is marked bad skips the network and shows its title and
                    // description with empty stream info.
                    if (shouldFetchMetadata(track.uri)) {
                        this.pendingTrackInfoItem = track;
                        MetadataTask task = new MetadataTask(new Audio217109StreamInfoCallback(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result still opens the dialog, with the playlist title and
                            // description and no artist, album or year.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The handler was created with the activity, so the dialog switch
                                // runs on the thread that created it, whatever thread delivered
                                // the track info.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the URI as it stands.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(track, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio217109TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4.
     * An empty grantResults array (an interrupted request) or a denial sets nothing. The pending
     * fields are cleared on every path, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 4);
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
     * When the activity comes back after being stopped, it reloads an expandable playlist
     * according to the manager's status: EXPANDED expands again, SAVED loads the file with a
     * 24-hour maximum age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217109_PlaylistManager.getStatus(this);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys. The scroll offset is only
     * captured while the info dialog is showing, and the pending fetch item only while a fetch
     * runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the activity to its services and broadcasts. The AudioService is bound with the
     * START action and player type 0, using flag 1 (Context.BIND_AUTO_CREATE), unless a binding
     * exists or is under way. The cache service is bound once per start. The three receivers are
     * registered only when their fields are null, which onStop restores. updateSeekBar runs last;
     * before the services connect it leaves the bar disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, so onStop only unbinds
            // what was actually bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services and unregisters the three receivers.
     * Dropping the seek bar and title view makes a queued progressUpdater return at once and makes
     * the next start look the views up again. The refresh spinner stops, and its deferred flag is
     * cleared as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio217109_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged. textColor goes to
     * applyControlColor, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, give it the stored modes, sync it into the service, and redraw list
     * and indicators. LOADED also saves it again and refreshes the seek bar and the paused blink,
     * while EXPANDED stops the spinner. NOT_LOADED falls through to a full expansion. SAVED is
     * ignored. ERROR stops the spinner only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the check compares the service's list
                // with the previous playlist. A service on another playlist keeps it, and
                // updateService is false whenever audioService is null, so the later call has a
                // service to use.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio217109_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populatePlaylist();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio217109_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populatePlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Mirrors the player service's broadcasts in the control bar, but ignores all of them unless
     * the service holds this activity's playlist. STATE_CHANGED updates title, buttons, blink and
     * position and then redraws the list so rows show the new state. POSITION_CHANGED moves the
     * bar and label. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows the error message in
     * the title, and TRACK_CHANGED is not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlaylistActive()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause at once, since playback is starting, and resets
                        // the position to 0 before the new track reports its own.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the title is blanked, unless it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts the once-a-second
                            // updater, which ended itself while the player was not playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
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
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the player
                    // is stopped is blanked, unless the title already shows no_track, so a stopped
                    // player does not show a stale track name.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute(). doInBackground reads the activity's
         * playlist and service fields through it on the worker thread.
         */
        Audio217109 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. For each track
         * with a cache entry, a complete entry whose file is gone, or whose storage is
         * unavailable, is marked incomplete. With auto-download on, a QUEUED track is downloaded
         * if it is downloadable and not live. A PLAYING or STREAMING entry that is not the
         * service's current track is set to STOPPED. The current track of the active playlist is
         * then set to STREAMING, PLAYING or PAUSED from the player's state. Without a player
         * service only the completeness check runs. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean serviceActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty().
                    // isCurrent is then only read together with serviceActive, so no track counts
                    // as current.
                    AudioItem current = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry marked complete whose file is gone, or whose
                                // storage is not readable, gets complete set to false and counts
                                // as a change.
                                if (cacheItem.complete && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!serviceActive || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the track has a cache entry, so the current
                            // track's status is set even for a URI the cache has not listed.
                            if (serviceActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled, which
         * also covers a task cancelled in onStop whose result arrives later.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
