/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving a playlist to a file, with results
 * reported by broadcasts. Requests are queued and handled one at a time in onHandleIntent, but a
 * cancel request acts at once in onStartCommand on the main thread by flagging the live loader or
 * expander. The static current playlist is shared across service instances: a load or expand
 * replaces it, and expand and save read it, so a load (or setCurrentPlaylist) must come before
 * them. Every status change is also written to shared preferences, so other components can poll it
 * through the static accessors without binding.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio217111_PlaylistManager extends IntentService {

    // Members
    private static Playlist currentPlaylist = null;
    /**
     * Set by a cancel request on the main thread and read by the worker thread, hence volatile; it
     * is checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is in use, first for loading and then replaced by savePlaylist for
     * saving, so cancel and onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Published before expand runs so that cancel and onDestroy, on another thread, can stop an
     * expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcasts send its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Accessors
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one setStatus writes to, or every caller would only
        // see UNKNOWN.
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager", MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")) {
            res = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c)==PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the preferences again on each call, so they reflect the latest committed
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the base playlist that an expand request starts from.
     */
    static void setCurrentPlaylist(Playlist val) {
        Audio217111_PlaylistManager.currentPlaylist = val;
    }


    /* ---- Constructors ---- */

    public Audio217111_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio217111_PlaylistManager");
    }


    /* ---- lifecycle methods ---- */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we have any ongoing loading or saving tasks, instruct them to stop
        if(status!=PlaylistStatus.SAVING) {
            // While a save is under way its loader is left alone, so destroying the service does
            // not tell the save to stop; an expander is stopped in any state.
            if (loader!=null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // another request is still being handled on the worker thread.
        if(intent!=null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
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

        // Every intent, cancels included, is still queued for onHandleIntent, which treats a
        // cancel as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // if cancelled by this service or by any running task, broadcast cancellation
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        // Cancellation takes priority: a playlist that did load is dropped and
                        // currentPlaylist is not changed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // broadcast if successfully loaded
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers can fetch it at once
                                // with getCurrentPlaylist; status was already set to FRESH inside
                                // loadPlaylist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast that did not load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; with none, the request
                // ends with ERROR_EXPANDING and an error broadcast carrying neither filename nor
                // id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;

                    // A missing extra yields 0, which is not a valid resource id, so callers must
                    // pass all four array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // get playlist
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started ends it here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Assigned to the field first so a cancel arriving during expand can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                files = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);
                                // Carries the base playlist's metadata onto the expanded one,
                                // since the constructor only takes id and title.
                                expander.artist = basePlaylist.artist;
                                expander.album = basePlaylist.album;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if the expander was cancelled, broadcast cancellation
                    if(expander!=null && expander.isCancelled()) {
                        // Cancellation is read from the expander itself, so a result built before
                        // the cancel landed is still dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Set before the broadcast; if a save follows, status moves on to
                            // SAVING and then SAVED or ERROR_SAVING, and a second broadcast is
                            // sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            // broadcast if expanded
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // The error broadcast carries the base playlist id so receivers can
                            // tell which expansion failed.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // broadcast that did not expand
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // save currentPlaylist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or a null or empty filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /* ---- Utility methods ---- */

    // maxAge is in milliseconds
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the load succeeded and the file is fresh; in every other
        // case it returns null and the outcome is left in status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                // Time is taken before loading, so the time spent loading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off; a timestamp in the future
                    // (negative age) also counts as stale. Example: maxAge 86400000 and age
                    // 90000000 gives STALE and the file is never read.
                    if(maxAge>0 && (age<0 || age>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        // if cancelled, status currently will get set to cancelled one level up
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, for NOT_FOUND to be reported
                // separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if(playlistToSave!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so later cancels and
            // onDestroy see this saving loader.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if(loader==null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that we saved the file
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returns early on success; every other path, whether bad arguments or an
                // IOException, falls through to the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast that we could not save a file
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the persisted copy; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // save the current status so that other objects that bind to our service will be able to check on it
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217111.PlaylistManager", MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed!=null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus before this to report the right
     * outcome.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Prefix for every action, broadcast and extra name below, keeping them distinct from other
     * apps' intents.
     */
    final static String PACKAGE_NAME = "com.mivorio.dev674155.app695224";

    // actions
    public final static String ACTION_LOAD     = PACKAGE_NAME+".Audio217111.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND   = PACKAGE_NAME+".Audio217111.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE     = PACKAGE_NAME+".Audio217111.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL   = PACKAGE_NAME+".Audio217111.PlaylistManager.action.CANCEL";

    // broadcasts
    public final static String BROADCAST_PLAYLIST_LOADED         = PACKAGE_NAME+".Audio217111.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED     = PACKAGE_NAME+".Audio217111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED       = PACKAGE_NAME+".Audio217111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED          = PACKAGE_NAME+".Audio217111.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR                   = PACKAGE_NAME+".Audio217111.PlaylistManager.broadcast.ERROR";

    // parameters
    public final static String EXTRA_STATUS                      = PACKAGE_NAME+".PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME                    = PACKAGE_NAME+".PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID                 = PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS           = PACKAGE_NAME+".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING        = PACKAGE_NAME+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID                = PACKAGE_NAME+".PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID               = PACKAGE_NAME+".PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID         = PACKAGE_NAME+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID          = PACKAGE_NAME+".PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
