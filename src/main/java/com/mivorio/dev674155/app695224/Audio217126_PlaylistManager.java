/*
 * An IntentService that runs load, expand and save requests for one shared playlist, one intent at
 * a time on its worker thread, while cancel requests act at once in onStartCommand on the main
 * thread. Load reads a file through a Playlist.PlaylistLoader, rejects it by age, and stores the
 * result in the static currentPlaylist; expand builds a new playlist from currentPlaylist plus
 * four string-array resources and can chain into save; save writes currentPlaylist. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. Outcomes go out as broadcasts,
 * and ERROR carries the status name.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread.
 * Results are reported by broadcast; the current status is kept in shared preferences.
 */

public class Audio217126_PlaylistManager extends IntentService {
    
    /**
     * Request actions: CANCEL is handled in onStartCommand, and the other three are handled in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.SAVE";

    /**
     * Reply broadcasts, all sent with CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; when absent, onHandleIntent uses 86,400,000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extras on replies: the playlist id on expand results and errors, and the PlaylistStatus name
     * on NOT_LOADED and ERROR.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
    
    /**
     * Static, so it outlives any one service instance; it is set after a successful load or expand
     * and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing here
     * resets it, so every later load or expand in this instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent helpers so that CANCEL and onDestroy can reach work running on the
     * worker thread; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus and feeds EXTRA_STATUS in replies.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio217126_PlaylistManager() {
        super("Audio217126_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy; the cancel intent is still passed on and later matches no
     * branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state field directly, and the expander
                    // through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless the service is saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails before any loader is made; a null name also leaves
                // EXTRA_FILENAME out of the error.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadFile(filename, maxAge);
                    // Any cancel flag outranks the result; the expander check can also see a
                    // cancel left by an earlier expand, since the field is kept.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        // No playlist and no cancel: EXTRA_STATUS tells why, as STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // an exception.
                        Intent success = new Intent();
                        success.setAction(PLAYLIST_NOT_LOADED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        success.putExtra(EXTRA_STATUS, status.name());
                        success.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(success);
                    } else {
                        if (result != null) {
                            // currentPlaylist is set before sending, so receivers can fetch it
                            // through currentPlaylist(); status stays FRESH from loadFile.
                            Intent success = new Intent();
                            success.setAction(PLAYLIST_LOADED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            success.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(success);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveWhenDone;
                // Takes a snapshot of the static field so that a setCurrentPlaylist call during
                // expansion does not change the source.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    result = null;
                    final String sourceId = source.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name still passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the id and title, then the source's metadata, so
                            // the built playlist keeps them; the arrays are passed in the order
                            // files, titles, descriptions, track types.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.lastModified = source.lastModified;
                                expander.source = source.source;
                                expander.category = source.category;
                                expander.description = source.description;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    } else {
                        // EXPANDED is stored and broadcast first; a chained save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent success = new Intent();
                            success.setAction(PLAYLIST_EXPANDED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            success.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(success);
                        }
                        if (saveWhenDone) {
                            savePlaylist(result, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now, so a load, expand or
                // setCurrentPlaylist must come first; null gives ERROR_SAVING. While the status is
                // SAVING, onDestroy leaves the loader running.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist file = currentPlaylist;
                savePlaylist(file, filename);
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loads and passes the age check; otherwise it returns
     * null and leaves the reason in the status.
     */
    private Playlist loadFile(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field before loading so that a cancel from the main thread can reach it
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not add to the file's
                // age.
                final long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: loadStart 5,000,000 and timestamp 1,400,000 give 3,600,000 ms,
                    // one hour, which is fresh under the default age. A negative age, from a
                    // timestamp later than now, counts as stale. A maxAge of 0 or less turns
                    // the check off.
                    final long duration = loadStart - loader.timestamp;
                    if (maxAge > 0 && (duration < 0 || duration > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read is called only after the age check passes, and FRESH is set only
                        // once it returns.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Every path that does not reach the success return falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader that wraps the playlist replaces the field, so a later CANCEL reaches
            // the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent success = new Intent();
                success.setAction(Audio217126_PlaylistManager.PLAYLIST_SAVED);
                success.addCategory(Intent.CATEGORY_DEFAULT);
                success.putExtra(Audio217126_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(success);
                // Returns early to skip the failure tail; an IOException falls through to it
                // instead.
                return;
            } catch (IOException e) { e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    static Playlist currentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the status stored by setStatus from any context and gives UNKNOWN when none has been
     * written yet; valueOf needs the stored text to be an enum name, which setStatus ensures.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Updates the field first, then uses commit, which writes synchronously, so a reader that
     * polls after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) 
    {
        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(error);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from outside the
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Audio217126_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion, which can chain into a save, is under way.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
