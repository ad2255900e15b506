/*
 * Runs playlist work on the IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * actions. LOAD reads a stored playlist and rejects it when older than a maximum age; EXPAND
 * builds a new playlist from the current one's metadata plus string-array resources and may save
 * it; SAVE writes the current playlist to a file. Results are kept in the static current playlist,
 * so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every status change is
 * committed to shared preferences for the static query methods. Outcomes go out as broadcasts in
 * the default category.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217110_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for both loading and saving; onDestroy uses status to tell which of the two
     * it is.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is visible to any caller in the same
     * process.
     */
    private static Playlist currentPlaylist;

    public Audio217110_PlaylistManager() {
        super("Audio217110_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; the stored text is turned back into a
     * constant with valueOf, so it must be a name written by setStatus.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load in progress is marked cancelled by
        // setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                Playlist playlist;
                // With no extra, the maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, or
                // one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename is reported as an error before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, so a CANCEL that arrives
                    // mid-load gives CANCELLED_LOADING even when a playlist was read.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist trackList = getCurrentPlaylist();
                Playlist playlist = null;
                if (trackList != null) {
                    String playlistId = trackList.id;
                    // Missing resource-id extras default to 0, which is not a valid resource id,
                    // so getStringArray below throws for them.
                    int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then refuses it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This catches a CANCEL that came before the expander existed; a later CANCEL
                    // reaches the expander through onStartCommand.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trackList.id);
                        return;
                    }
                    else if ( trackList != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            this.expander = new Playlist.PlaylistExpander(trackList.id, trackList.title);
                            if (this.expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied onto the expander before expand runs, so the
                                // built playlist carries it.
                                this.expander.description = trackList.description;
                                this.expander.copyright = trackList.copyright;
                                this.expander.author = trackList.author;
                                this.expander.link = trackList.link;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result, so a playlist built after a late cancel is
                    // discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // The save runs only after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists to expand, so neither a filename nor an id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or an empty filename, savePlaylist reports
                // ERROR_SAVING.
                final Playlist trackList = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                savePlaylist(trackList, filename);
            }
            else if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work still
        // running in onHandleIntent. The intent is still passed to super, and onHandleIntent then
        // ignores it. stopSelf leads to onDestroy, which cancels the loader and expander again.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the stored one is fresh; the status is set to FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING along the way.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // The timestamp read by load is checked first, and read is called only for a fresh
                // playlist, so stale data is never parsed.
                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    long pv_age = now - this.storage.timestamp;
                    // For example, with maxAge 86400000 and a timestamp 25 hours old, pv_age is
                    // 90000000, which exceeds maxAge, so the status is STALE and null is returned.
                    // A timestamp in the future gives a negative age and is also stale; a maxAge
                    // of 0 or less turns the check off.
                    if (maxAge > 0 && (pv_age < 0 || pv_age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = this.storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This handler comes before the IOException one because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; bad arguments and write failures
     * both end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a saving loader lets onDestroy, which sees SAVING, leave the
            // write running.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preference synchronously, so getStoredStatus elsewhere sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error, so receivers can tell which stage failed;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev674155.app695224.Audio217110.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
    }
}
