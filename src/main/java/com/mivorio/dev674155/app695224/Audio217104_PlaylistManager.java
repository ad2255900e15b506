/*
 * Runs playlist work on a background worker thread for the rest of the app: it loads a saved
 * playlist, expands the current one from string-array resources, or saves it to a file, each
 * chosen by the action of a queued intent. Progress is kept in a status field and mirrored into
 * private shared preferences, so other components can poll it through the static query methods
 * without a service instance. Results go out as broadcasts that carry a filename, a playlist id or
 * the status name. The finished playlist is kept in a static field that later expand and save
 * requests read. A cancel request is seen in onStartCommand, before the queue, and raises flags
 * that the worker checks after each step.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev674155.app695224.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app695224.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued requests are handled one at a time on the IntentService worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are the state
 * shared between the two.
 */
public class Audio217104_PlaylistManager extends IntentService {
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the result of one request survives into the next, even across service instances
	 * in the same process; LOAD and EXPAND replace it and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last value written by setStatus; broadcasts report its name, so it
	 * must be set before any broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this instance, so every later request it
     * handles sees the cancel.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was made last, for loading or for saving, so that a cancel or
     * onDestroy can reach the work in progress.
     */
    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;

    public Audio217104_PlaylistManager() {
        super("Audio217104_PlaylistManager");
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * context can ask whether work is under way.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Audio217104_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a status first, so readStatus shows work under way before any slow step
        // begins.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; zero or a negative value turns the age
                // check off in loadPlaylist.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is taken from three sources: the flag from onStartCommand, the
                    // loader's own state, and an expander left from an earlier request.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                    	if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                    	// Covers the stale, not-found and I/O-error outcomes of loadPlaylist; the
                    	// status extra tells them apart.
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcast.putExtra(EXTRA_STATUS, status.name());
                    	broadcast.putExtra(EXTRA_FILENAME, filename);
                    	sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existing = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                // Expansion builds on the current playlist, so a LOAD must have succeeded before
                // this request.
                if (existing == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = existing.id;
                    // Each missing extra defaults to 0, which is not a valid resource id, so
                    // callers must pass all four arrays.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than the empty
                    // string; a null filename passes this test and is then reported as
                    // ERROR_SAVING by savePlaylist.
                    final boolean saveCurrentPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(existing.id, existing.title);
                            if (expander != null) {
                                // The four arrays are passed unchanged to expand, which receives
                                // them in this order: files, titles, descriptions, track types.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.artist = existing.artist;
                                expander.album = existing.album;
                                expander.genre = existing.genre;
                                expander.artwork = existing.artwork;
                                // The expander is built from the existing id and title and takes
                                // its artist, album, genre and artwork, so the expanded playlist
                                // keeps them.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This status is set only by the cancel branch above, so testing it here keeps
                    // a second error broadcast from going out.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveCurrentPlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last successful LOAD or EXPAND left; if neither has run,
                // savePlaylist reports an error.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, as onStartCommand() should have set cancelled
                // to true
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the flags while
        // the worker may still be busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cancel a save
        // in progress; the expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The preference write uses commit, which is synchronous, so the status is stored before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the error or cancel status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        store = new PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the file is read, so a slow load does not make the
                // playlist look older.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // Neither case sets a status, so it stays LOADING and the not-loaded broadcast
                // reports LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    // Cancelled or failed, so return a null playlist
                } else {
                    final long age = now - store.timestamp;
                    // Example: now 10,000, stored timestamp 4,000, so age is 6,000; with a limit
                    // of 5,000 the result is STALE and null. A timestamp later than now gives a
                    // negative age and is also treated as stale.
                    if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input fails here without touching the store field.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store field lets a cancel request or onDestroy reach this save.
            store = new PlaylistLoader(playlist);
            if (store != null) {
                try {
                	store.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
