/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. onHandleIntent picks a branch from the intent's
 * action. Load reads a file through a PlaylistLoader and checks how old it is. Expand builds a new
 * playlist from four string-array resources plus the current playlist's id, title and settings.
 * Save writes a playlist through a loader. The resulting playlist is kept in a static field shared
 * by all callers, and each step's PlaylistStatus is written both to an instance field and to
 * private SharedPreferences, where the static query helpers read it. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach work already running on the worker.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio217134_PlaylistManager extends IntentService {
    /**
     * Actions a caller sets on the start intent; onHandleIntent matches them with equals, and
     * CANCEL is acted on in onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.action.CANCEL";

    /**
     * Preferences file and key under which setStatus stores the status enum's name; readStatus
     * reads the same pair, so the status outlives this service instance.
     */
    private static final String PLAYLISTMANAGER_PREFS_FILENAME = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Actions of outgoing broadcasts, each sent with CATEGORY_DEFAULT; ERROR broadcasts carry
     * EXTRA_STATUS plus whichever of filename or playlist id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev674155.app695224.Audio217134.PlaylistManager.broadcast.ERROR";

    /**
     * Extras shared by start intents and broadcasts; when EXTRA_MAX_AGE_MILLISECS is absent, a
     * load uses one day.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.PLAYLIST_ID";

    /**
     * Expand-only extras: the resource ids of four string arrays, each defaulting to 0 when
     * absent, and the flag that asks for a save once expansion finishes.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    /*
     * The current Playlist, shared by everything that uses this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker; loader is replaced by every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so after one cancel, later loads and expansions handled
     * by the same instance also end as cancelled.
     */
    private volatile boolean cancelled; // need a separate flag for cancellation, because expander is not initialized when PlaylistManager is first started
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
     * and onDestroy checks it so that a running save keeps its loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These checks read the persisted status, not the instance field, so any context can call them
     * without a reference to the service. After setStatus(EXPANDING), all three return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper provider) {
        PlaylistStatus status = readStatus(provider);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper provider) {
        PlaylistStatus status = readStatus(provider);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper provider) {
        PlaylistStatus status = readStatus(provider);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf needs an exact enum name, which is what
     * setStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, status.name()));
        }

        return status;
    }

    /**
     * Load and expand call this before broadcasting, so receivers that call getCurrentPlaylist see
     * the new playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    public Audio217134_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio217134_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, so a save under
        // way when the service is destroyed is left to finish. A pending or running expander is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still being handled. The flag covers the case where no loader or
        // expander exists yet.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true during the
                // read. The default age limit is 24 × 3,600,000 = 86,400,000 ms.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long millisecsSincePlaylistIsStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // if not set explicitly, mark as old after one day
                Playlist playlist = null;
                // A null or empty filename skips loading and ends with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, millisecsSincePlaylistIsStale);
                    // Cancellation is checked after loadPlaylist returns, so a playlist read
                    // before the cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast the loaded actual playlist
                        if (playlist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers never see the old one.
                            setCurrentPlaylist(playlist);
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentLoaded);
                        }
                    } else {
                        // A playlist was not loaded.
                        final Intent intentLoadFailed = new Intent();
                        // No playlist and no cancel means the status is whatever loadPlaylist
                        // left: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                        // loader reported failure. EXTRA_STATUS lets receivers tell these cases
                        // apart.
                        intentLoadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                        intentLoadFailed.putExtra(EXTRA_STATUS, status.name());
                        intentLoadFailed.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentLoadFailed);
                    }
                } else {
                    // The filename to load is empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion starts from the shared playlist; this local shadows the static field
                // of the same name.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request here, before any
                    // expander or resource is touched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (currentPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // The new expander is stored in the field so that a cancel from
                            // onStartCommand can reach it while expand runs. It takes the current
                            // playlist's id and title, and the attributes, metadata, properties
                            // and options are copied over below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.attributes = currentPlaylist.attributes;
                                expander.metadata = currentPlaylist.metadata;
                                expander.properties = currentPlaylist.properties;
                                expander.options = currentPlaylist.options;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so an expansion cancelled part-way
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast the expanded playlist
                        if (playlist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentExpanded);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before the status moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // The current playlist to expand was null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the shared static playlist; savePlaylist validates its inputs and sends
                // its own success or error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. The clock is read before load so that the load's own duration doesn't count toward
     * age. With a limit of 86,400,000, now = 100,000,000 and a timestamp of 10,000,000, the age is
     * 90,000,000, so the status is STALE and read is skipped.
     */
    private Playlist loadPlaylist(String filename, long millisecsSincePlaylistIsStale) {
        Playlist loadedPlaylist = null;
        // Stored in the field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeInMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing to load
                } else {
                    long millisecsSinceNewestFile = currentTimeInMillisecs - loader.timestamp;
				/*
				 * A maximum age of 0 or less disables the staleness check. A negative file age counts as stale.
				 */
                    if (millisecsSincePlaylistIsStale > 0 && (millisecsSinceNewestFile < 0 || millisecsSinceNewestFile > millisecsSincePlaylistIsStale)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not logged, only reported through the status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapped around the playlist writes it, and status SAVING keeps onDestroy from
     * cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without throwing; an IOException skips
                    // the SAVED broadcast.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus before this. The
     * filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) { // both filename and playlistId are nullable
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
