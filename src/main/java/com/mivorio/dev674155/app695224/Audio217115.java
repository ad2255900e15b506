/*
 * Runs a playlist screen for a fixed set of audio tracks: a RecyclerView of rows, a bar of
 * transport controls and a track-info dialog, driven by a bound AudioService for playback and a
 * bound AudioCacheService for downloads. The playlist comes straight from resource arrays in
 * onCreate, or, when those arrays make it expandable, from Audio217115_PlaylistManager, whose LOAD
 * and EXPAND requests are answered by broadcasts that PlaylistManagerReceiver turns into a new
 * playlist field, a sync into the service and a list refresh. onStart binds both services and
 * registers three receivers; onStop may save the playlist, then cancels the cache task, unbinds
 * and unregisters, so the two must stay paired. Shuffle and repeat modes are kept in a shared
 * preferences file and pushed into both the local and the service playlist on each change. Track
 * info runs as two managed dialogs: progress dialog 3 starts a background lookup whose result
 * fills the trackInfo fields and then opens dialog 2.
 */
package com.mivorio.dev674155.app695224;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons,
 * the adapter rows and the context menu all call back into this instance and share its fields.
 */
public class Audio217115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sDefaultFlag = true;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217115_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
        // Delegates to the shared checker with this activity as context.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Set from the return value of bindService in onStart and again from the connection callbacks;
     * onStop clears it after unbinding, so a fresh bind happens on the next start.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the last toolbar swatch color given to onToolbarSwatchReady, which is also painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet, and is
     * saved in instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it
     * decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    private Audio217115.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written just before showDialog(2) and read by onPrepareDialog; an
     * empty or null artist, album, year, stats or description hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so that a lookup begun before
     * recreation is seen again in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the text reported by the metadata task's onError for codes -1 and -3; isNewHtml
     * compares a stream URI against it to choose between a new metadata lookup and showing the
     * dialog without stats.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; showRefreshAction falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; OK and cancel on that dialog clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Left at -1 and passed to NowPlayingText.getText when building fallback share text.
     */
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick second message replaces the text of the first
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Start value for both tint colors until applyThemeColors computes the real ones.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect; bindRequested
     * stops onStart from issuing a second bindService while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu and options-menu entries are offered and honoured;
     * only share track and the share action start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker runnable on each tick to alternate the current-time view's
     * visibility.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; dialog
     * switching goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles the cache service's per-URI records with the current playlist and the live
     * playback state, off the UI thread, and returns whether any record changed so onPostExecute
     * can redraw the rows; the audio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read for its playlist and both services; set by cacheConnection
         * before execute.
         */
        Audio217115 audio;
        @Override
        protected final Object doInBackground(Object[] param) {
            boolean changed;
            if (audio.playlist != null && audio.audioCacheService != null) {
                // Read once per run from CacheSettings and used to decide whether a record flagged
                // complete is kept as complete.
                boolean checkFileExists = CacheSettings.isAutoDelete();
                // With auto-download on, records still QUEUED are handed back to the cache service
                // for download.
                boolean requeue = CacheSettings.isAutoDownload();
                if (audio.audioService != null) {
                    // When the service is playing some other playlist, playing is an empty item,
                    // so no row matches and every PLAYING or STREAMING record is set to STOPPED.
                    boolean playlistPlaying = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem playing = playlistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so onStop's cancel(true) halts the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean playingThisTrack = track.isSameAs(playing);
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem item = audio.audioCacheService.getItem(uri);
                                // A record flagged complete is reset to incomplete unless both the
                                // auto-delete setting is on and its file is on disk; with
                                // auto-delete off every complete record is reset.
                                if (item.complete && !(checkFileExists && audio.isCachedFilePresent(uri))) {
                                    audio.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Only downloadable, non-live tracks are requeued; the two false
                                // flags are the same ones context-menu group 12 passes.
                                if (requeue && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        audio.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !playingThisTrack)) {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the service's current one is set back to STOPPED.
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track the status is written from the service whether
                            // or not the cache had a record: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and changed becomes true so the row is redrawn.
                            if (playlistPlaying && playingThisTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service is bound, so only the completeness check runs.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = audio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audio.audioCacheService.hasItem(uri) && audio.audioCacheService.getItem(uri).complete && !(checkFileExists && audio.isCachedFilePresent(uri))) {
                                audio.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without both a playlist and the cache service nothing is inspected and the
                // result is false.
                if (audio.playlist != null) {
                    AudioCacheService service = audio.audioCacheService;
                }
                changed = false;
            }
            // The result travels to onPostExecute as a boxed Boolean because the task is declared
            // with raw Object types.
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Receives the playback service; on connect it refreshes the controls and then reconciles the
     * activity's playlist with whatever the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the AudioService is taken from its service
            // holder.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar reflects the service as it
            // was when bound.
            updatePlayerUi();
            // A service already paused on connect starts the blinking current time, the same as a
            // Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours at position 0 without
                // autostart, so binding never starts playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before binding starts track 0 now, once, and the flag is
                // cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the persisted modes, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service; each connect loads the cache file named for this screen and
     * starts a new CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;
            // The load is requested before the sync task starts, so the task works on the records
            // for "Audio217115_cache.dat".
            audioCacheService.requestLoad("Audio217115_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio217115.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops the pending loader reference.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Runs on each tick of the BlinkController; while paused it alternates the current-time view
     * between visible and invisible, and callers force it visible again after stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn true shows the view and false hides it; the flag flips afterwards, so
                // consecutive ticks alternate.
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
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Once playback stops the repost is skipped and the loop ends; updatePlayerUi
                    // posts it again when playing resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist
     * isSameAs ours; button states, seeking and broadcast handling are all gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    // True when the cache service has a downloaded file on disk for the given URI.
    private boolean isCachedFilePresent(String uri) {
        // A null or empty URI returns false without building a File.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }
    /**
     * Computes activeColor and inactiveColor and tints the control bar; -1 means take the active
     * color from the toolbar theme's text color, any other value is used as given, and
     * onToolbarSwatchReady passes the swatch's complement.
     */
    private void applyThemeColors(int source) {
        if (source == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 leaves activeColor at its previous value.
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarThemeRes));
            }
        } else {
            activeColor = source;
        }
        Context context2 = this;
        // inactiveColor falls back to activeColor, and then to the theme's secondary text color
        // with activeColor as the default passed in.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(context2, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(context2, toolbarThemeRes), activeColor);
        }
        // Play, pause, prev, next, the title and both time labels take activeColor; the shuffle
        // and repeat indicators start inactive until their update methods retint them.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }
    /**
     * Builds share text for one track: the title, then an artist, album and year group in
     * parentheses, then the URI for remote items; an item with no title falls back to its URI
     * alone.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are joined with ", ": artist "A" and year "1999" give "Song
                // (A, 1999)", and album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A remote item also gets its URI after a space, for example "Song (A) " followed
                // by the stream URI.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // The result is always the listening_to format, even when the description is empty.
        return getString(R.string.listening_to, description);
    }
    /**
     * Reads the persisted repeat mode, defaulting to OFF when no value is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            retVal = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object is
        // returned.
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }
    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }
    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator, persists the mode and toasts the message if one is given; menu callers pass null
     * and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the local playlist each time; SEQUENTIAL only sets
            // the mode field.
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
            // The service playlist is reshuffled only when its order differs from the local one;
            // when it is the same object, or already in the same order, it is left alone, so one
            // tap does not shuffle it twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // called again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Applies a repeat mode to the service first, then to the local playlist, then redraws the
     * indicator and persists it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Activity.MODE_PRIVATE);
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
     * Null or empty messages show nothing.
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
     * Asks the playlist manager service to load this screen's JSON playlist; the outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.LOAD", null, this, Audio217115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217115_playlist.json");
        // onCreate passes 0 when track info was showing or pending and otherwise 24*60*60*1000,
        // which is 86,400,000 ms; onRestart always passes the second value.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from 23
     * on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }
    /**
     * Hands the current playlist to the manager through its static slot first and only then starts
     * the SAVE request, so the slot is filled before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.SAVE", null, this, Audio217115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217115_playlist.json");
        Audio217115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds a fresh playlist from the resource arrays with the persisted modes and this class as
     * owner, places it in the manager's slot and starts EXPAND with SAVE_AFTER_EXPANDING; the
     * result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then or until an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217115_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217115/playlist_695224_674155_217115";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist is placed in the manager's slot before startService, so it is there
        // when the request is sent.
        Audio217115_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resource ids travel as extras; they are the same arrays onCreate uses
        // when the playlist is not expandable.
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217115_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217115_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217115_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217115_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217115_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh action view as a busy indicator; hideRefreshAction collapses it.
        showRefreshAction();
    }
    /**
     * With no menu yet, the request is only remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the refresh action if the menu exists and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Puts the current playlist into the list, creating the adapter on first use, scrolls to the
     * row saved by savePosition, and starts track 0 once if a refresh was pending.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is built only once; later calls swap its playlist so the list keeps its
            // layout manager.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217115));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // "listIndex" is written by savePosition in onPause and before a manual refresh, with
            // 0 as the default.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // By operator precedence this reads isStopped() || (isPaused() && !samePlaylist):
                // a service paused on this same playlist is not restarted, while a stopped
                // service, or one paused on another playlist, starts track 0.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                // The pending flag is cleared whether or not playback was started.
                pendingRefresh = false;
            }
        }
    }
    // Makes the given playlist the service's playlist, keeping the current track if the service already plays it.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // Playlist.sync() runs before the playlist comparisons below.
                Playlist.sync();
                // When the service's playlist is not equal to the current playlist field, the
                // current track is carried over; when it is equal, only the player state is
                // copied.
                if (!playingPlaylist.isEqualTo((Object)playlist)) {
                    // A service playlist that is neither equal nor the same list as newPlaylist is
                    // left in place and nothing is changed.
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item matches the
                    // service's current item; otherwise newPlaylist is searched by item, then by
                    // URI, and -1 means not found.
                    int index = playingPlaylist.getCurrentIndex();
                    // Example: the service is on index 3 but its current item moved to index 5 in
                    // newPlaylist; the index 3 check fails and indexOf returns 5.
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or outside newPlaylist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a playlist, so the
                // new list shows the same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding newPlaylist here, at start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Starts the given row through the playback service: it sets the playlist's current index,
     * hands the playlist over without autostart, and sends the play action with TRACK_INDEX; the
     * row must exist in the adapter and the service must be bound.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        // recyclerView is set in onCreate, so this method must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackNum);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Playback is requested by a play-action intent to the service class rather than by a
            // direct call.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi fetch the service's
            // now-playing text, because it only sets the title while titleView is null.
            titleView = null;
            // If the service is not bound yet the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    /**
     * True for a non-null value that differs from lastBadHtml; callers pass a stream URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Turns a finished metadata lookup into dialog 2: it clears the task references, then on the
     * handler's thread removes the progress dialog and fills the trackInfo fields from the item
     * and the ShoutcastInfo.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting keeps the removal of dialog 3 and the showing of dialog 2 on the handler's
            // thread, whatever thread the callback came from.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) rather than dismiss, so the next lookup builds a new
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // A null or empty ShoutcastInfo (compared by reference with
                    // ShoutcastInfo.empty()) gives just the item title and no stats section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is appended after two line separators: item "Radio" with
                        // song "Tune" becomes "Radio", a blank line, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag where 0 means offline; each stat then goes
                        // on its own line: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSep + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Artist, album and year are cleared and the scroll reset, so no values from
                    // an earlier track remain in the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, into this activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // These two values are stored only when a playlist exists; the list row is
                        // stored regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so the row is stored before a refresh or the next
                    // onCreate reads it.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Maps a RingtoneManager type to its user-facing name for toast messages; any other value
     * throws IllegalArgumentException, so only the three ringtone types may be passed.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Runs ringtone action 1, 2 or 3 for one row once WRITE_EXTERNAL_STORAGE is held; without it,
     * it asks for the permission, first through a confirm dialog when a rationale is due, and the
     * grant is finished in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // The code and row are kept in fields because the dialog click and the permission result
        // arrive later, without these parameters.
        pendingRequestCode = requestCode;
        pendingRequestArg = index;
        // With the permission already granted the action runs at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = this;
            // A rationale is due when the user denied the request before; then the confirm dialog
            // comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK requests the permission with the stored pending code, which
                                // equals requestCode unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No rationale is due, so the system request is made directly with the given code.
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 mean ringtone, notification and alarm; any other code does
            // nothing but clear the pending fields.
            int type;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }
    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * app; onActivityResult with code 50 then moves on to the storage permission using the stored
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The intent data names this app's package, so the settings screen opens
                        // for it alone.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        // The result comes back in onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }
    /**
     * Reports whether the device has a phone radio; with no TelephonyManager available it answers
     * true.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            // Only PHONE_TYPE_NONE counts as no telephony.
            retVal = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retVal;
    }
    /**
     * -1 in either pending field means no permission flow is in progress; every exit path of the
     * flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Checks each precondition in turn, toasting the reason when one fails, and if all pass hands
     * the item, its folder and the type to SetRingtoneService, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        // Only mounted external storage passes; read-only or absent storage toasts the storage
        // message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row, for example 5 on a three-track playlist, leaves item null
                // and gives the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused for every type, since there is no file to use.
                    if (item.type.isLive()) {
                        String typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * OK and cancel share one click listener that tells them apart by the which argument;
     * dismissing with back or outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Null until onServiceConnected; onDestroy drops it, and most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * These view caches are looked up lazily by id and cleared in onStop, so the next start finds
     * them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Stores the text in statusText even when the view is missing, then shows it if the title view
     * can be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this playlist, otherwise play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A true argument while the service plays some other playlist still shows the play button.
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        // The buttons are found once and cached, and both are null-checked because the controls
        // layout may be absent.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * SHUFFLE only retints the current image with activeColor; any other mode resets the shuffle
     * image and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Resources resources;
            Drawable shuffleDrawable;
            switch (mode) {
                case SEQUENTIAL:
                    resources = getResources();
                    shuffleDrawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resources = getResources();
                    shuffleDrawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF resets to the plain repeat image with the inactive tint; ONE_TRACK uses the repeat-one
     * image and ALL_TRACKS the plain image, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Resources resources;
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    resources = getResources();
                    repeatDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resources = getResources();
                    repeatDrawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The last setColorFilter call wins, so the final tint is activeColor.
                case ALL_TRACKS:
                    resources = getResources();
                    repeatDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resources = getResources();
                    repeatDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Rebuilds the seek bar and times from the service: it is enabled only while the service plays
     * this playlist, its range is the track duration once prepared, and while playing it starts
     * the one-second progressUpdater loop.
     */
    private void updatePlayerUi() {
        // Looked up on every call rather than cached, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared player has no duration yet, so only the progress is reset.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title comes from the service only while the cached view is null, which
                    // playTrack and onStop arrange.
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    // duration now holds the current position; -1 is shown as 0:00.
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progress loop only while playing; progressUpdater ends itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags seek, and only when the
                // service plays this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                // The play and pause buttons follow the service's playing state, filtered again by
                // isPlayingPlaylist.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * A tapped row plays immediately; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Builds a row's context menu only for a valid row: the group id says which action and the
     * item id carries the row position, which onContextItemSelected reads back with getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row's item could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Code 50 is the return from the write-settings screen: if writing is now allowed and a
     * request is pending, the flow continues to the storage permission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Routes every control button; prev and next go through the service only while it plays this
     * playlist, and otherwise just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play needs the bound service; it hands over the local playlist and resumes from
                // its current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE is sent as 0 here and in onStart.
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service playing this list, previous and next only move the
                    // highlighted row; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
                // mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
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
    // Context menu group ids: 1-3 ringtone types, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; an id of -1 goes to the
        // superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The ringtone types need write-settings access first and then the storage
                // permission; each request stores the type code and row so the flow can resume
                // from a callback.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        // Reached only when writing settings is not yet allowed; onActivityResult
                        // continues the chain afterwards.
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Shares the row's description as plain text through the system chooser, or toasts
                // when the playlist or the row's item is missing.
                case 4:
                    if (shareTrackEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String description = describeNowPlaying(track);
                                // Falls back to the generic now-playing text when the description
                                // is empty.
                                String text = description.length() == 0 ? getString(R.string.listening_to, NowPlayingText.getText(this, themeIndex)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Stores the row's item and opens progress dialog 3; onPrepareDialog for dialog 3
                // reads pendingItem and starts the matching lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLive();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, with the third
                // argument and the AUTOPLAY extra true for 11 and false for 12; without a bound
                // cache service the request goes out as a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                // The fallback intent uses the application context and names the
                                // cache service class directly, so it does not depend on the
                                // binding.
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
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
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track of this
                // playlist.
                case 16:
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
                // Group 18 rewinds a row: the current track is sought to 0 and its cached progress
                // zeroed, while any other row has only its cached progress zeroed; the list is
                // redrawn when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the row's cached file, through the bound cache service or else
                // a DELETE intent to it.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every known group returns true even
                    // when its checks skipped the action.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Sets up the control bar, the list and the state saved from a previous instance, then obtains
     * the playlist: built directly from resource arrays, requested from the manager service, or
     * left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217115_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own ids, so the later findViewById lookups for
            // the buttons still work.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when a track-info lookup was in progress at save time.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the info lookup was interrupted; it forces a zero max age
            // on the playlist load below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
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
            // Restored so a spinner request made before recreation is replayed by
            // onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared here, so neither refreshList nor onServiceConnected auto-starts track 0 after
        // creation.
        pendingRefresh = false;
        // Only when the manager is neither loading nor expanding does this instance start its own
        // request.
        if (!Audio217115_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217115_track_types, R.array.Audio217115_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info was showing or pending, otherwise 24*60*60*1000 =
                // 86,400,000 ms; the result arrives as a broadcast after onStart registers the
                // receiver.
                loadPlaylist((showingTrackInfo || hasTrackInfo) ? 0 : 24*60*60*1000);
            } else {
                // A non-expandable playlist is built synchronously from the four arrays with the
                // persisted modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217115/playlist_695224_674155_217115";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio217115_track_files, R.array.Audio217115_track_titles, R.array.Audio217115_track_descriptions, R.array.Audio217115_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a first creation recomputes
            // expandability.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217115_track_types, R.array.Audio217115_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already underway shows the spinner, which its PLAYLIST_EXPANDED or
            // error broadcast will hide.
            if (Audio217115_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // complement.
        applyThemeColors(-1);
    }
    /**
     * Builds managed dialog 2 (track info) and dialog 3 (progress while info loads); managed
     * dialogs are created once per id and reused, which is why the flow calls removeDialog(3) to
     * get a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both mark the info dialog as closed, so it is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // An indeterminate progress dialog; the lookup itself is started in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancel stops and forgets the running lookup and removes the dialog, so a
                        // late result cannot reopen it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * Inflates the options menu, keeps or removes the share and refresh entries by their flags,
     * and replays a deferred spinner request once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            // Kept so show and hideRefreshAction can expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any running info lookup and drops the item and service references after the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    /**
     * Handles share, stop, refresh and the shuffle and repeat submenu choices; anything still
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String description;
            String nowPlaying = "";
            // A prepared service supplies the now-playing text, skipped when it equals the
            // no-track string, and a remote item's URI is appended after a space.
            if (audioService != null && audioService.isPrepared()) {
                description = audioService.getNowPlayingText();
                if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, description);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no prepared service, the playlist's current row is described instead.
                description = describeNowPlaying(playlist.getCurrentItem());
                nowPlaying = description;
            }
            // An empty result falls back to the generic now-playing text, so the shared text is
            // never empty.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, NowPlayingText.getText(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            retVal = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            retVal = true;
        } else if (itemId == R.id.refresh) {
            // The scroll row is saved before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            retVal = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle choices leave retVal false, so the superclass also sees these items.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices apply only when a playlist exists; otherwise they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retVal = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
    /**
     * Saves the list row and playlist position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }
    /**
     * Checks the submenu item matching each persisted mode every time the menu opens, so the menu
     * follows changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOptionItem = submenu.findItem(id);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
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
                MenuItem repeatOptionItem = submenu.findItem(id);
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown; for dialog 3 it starts the
     * lookup for pendingItem by its kind: live stream, bundled asset or anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the no-title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stats and description each have a heading, a separator line
                // and a text view, and all three are hidden together when that field is empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling before layout would have no content height to move within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup that will fill dialog 2: live streams go through
            // MetadataTask, assets through AssetTrackInfoTask and other items through
            // RemoteInfoTask. infoTask is kept so a cancel can stop it.
            AudioItem item = pendingItem;
            // With no pending item the dialog still opens, with the could-not-get-item message as
            // its title.
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose URI matches lastBadHtml skips the network lookup and opens
                    // the dialog with no stats.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.TrackCallback callback = new MetadataTask.TrackCallback() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                            @Override
                            public final void onError(String html, int code) {
                                // Bad HTML (-1, -3) is kept in lastBadHtml and saved in instance
                                // state; the dialog still opens, without stats, from
                                // onShoutcastInfo(null).
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // infoTask holds the running task so the dialog's cancel can stop it.
                        MetadataTask shoutcastTask = new MetadataTask(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // Non-live items share one callback that is given this activity and the item.
                    TrackInfoListener callback = new Audio217115TrackInfoCallback(this, item);
                    // Assets are read from the app's asset folder, prefixed by the playlist folder
                    // when that is set: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            // openFd can throw IOException, for example for a missing or
                            // compressed asset; the catch then opens the dialog with just the
                            // item's title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other item is looked up by its URI on a background task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        trackInfoTitle = getString(R.string.error_could_not_get_selected_item);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }
    /**
     * Finishes the ringtone flow: request codes 1, 2 and 3 set the matching type for the stored
     * row when the first result is granted; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared whatever the outcome, so a denial ends the flow.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    /**
     * On returning to the screen, an expandable playlist is refreshed by what the manager last
     * did: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217115_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
    /**
     * Marks that a non-configuration instance is being kept; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info dialog state, the pending lookup item and the menu flags, under the
     * same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup is running, so onCreate's null check
        // tells whether one was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scroll = view.getScrollY();
                trackInfoScrollY = scroll;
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
    /**
     * Binds the playback and cache services once each, registers the three receivers once each,
     * then refreshes the controls from whatever service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while an earlier one is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and a player type of 0.
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a failed bind is retried on the next
            // start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields, keeping registration paired.
        if (serviceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Until onServiceConnected runs, audioService may be null and the seek bar is left
        // disabled.
        updatePlayerUi();
    }
    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the view caches and
     * collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so the save request does not
        // run alongside that job.
        if (playlistExpandable && !Audio217115_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Clearing these forces the next updatePlayerUi to look the views up again and to refetch
        // the track title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A swatch of -1 leaves the background alone; the controls are always recolored with the
     * complement, and a complement of -1 makes applyThemeColors take the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int complementRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(complementRgb);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Applies playback broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // The state name comes as a string extra and is turned back into an
                    // AudioService.PlaybackState with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets progress and time, shows play, stops any blinking and
                        // blanks the title unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // straight away, before the track is ready.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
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
                        // Playing rebuilds the whole control bar, which also restarts the progress
                        // loop.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play status follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and label only once the seek bar is
                    // cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track string; a non-empty text while the
                    // service is stopped becomes blank, unless the title already shows the
                    // no-track text.
                    String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Example: stopped with the title "Song" gives ""; stopped with the title
                        // equal to the no-track string keeps the new text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title.
                    String message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a missing saved playlist triggers an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false without a
                // service, true when the service has no playlist or holds the same list.
                boolean isPlayingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the result over through its static slot, the same one
                // savePlaylist and expandPlaylist fill.
                Playlist loadedPlaylist = Audio217115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // The persisted modes are applied first, so the synced and displayed playlist
                    // carries them.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved right back through the manager, and the controls
                    // then follow the new list.
                    savePlaylist();
                    // When the service was on the old list it takes the new instance at position
                    // 0.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // This calls the isPlayingPlaylist method, not the local flag of the same
                    // name, so it tests the newly adopted playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the load handling without the save and control
                // refresh, since the expand request was sent with SAVE_AFTER_EXPANDING.
                boolean isPlayingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio217115_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is collapsed even when the manager's slot was empty.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status changes anything, by hiding the spinner;
                // PlaylistStatus.valueOf turns the status extra back into the enum.
                String statusString = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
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
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
