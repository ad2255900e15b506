/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. Each job records its progress as a PlaylistStatus, both in a field and in shared
 * preferences, so other components can poll it through the static helpers, and each job ends by
 * sending a broadcast that carries the filename, playlist id or status. A loaded or expanded
 * playlist is kept in a static field that activities read. Cancel requests arrive in
 * onStartCommand on the main thread while a job may be running; they set flags that the job checks
 * once its load or expand step returns.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio217094_PlaylistManager extends IntentService {
	
	// broadcast actions
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.broadcast.ERROR";

    // actions
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL_EXPAND_LOAD = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager.action.CANCEL";

    // parameters
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
	 * the load branch uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // preferences
    static final String PREFS_NAME = "com.mivorio.dev674155.app695224.Audio217094.PlaylistManager";
    /**
     * Holds the name of a PlaylistStatus constant, written only by setStatus, so getStatus can
     * turn it back into a constant with valueOf.
     */
    static final String PREFS_STATUS = "STATUS";
    
    // keep track of current playlist so that it can be shared with
    // activities
    private static Playlist currentPlaylist = null;
    
    // need these references to cancel job
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Marked volatile because onStartCommand replaces or flags these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    
    /**
     * Holds the last status passed to setStatus; broadcastError and the NOT_LOADED broadcast
     * report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio217094_PlaylistManager() {
        super("Audio217094_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, cannot be read, is stale, or the loader reports
     * cancelled or failed; for cancelled or failed it leaves the status unchanged. The loader is
     * kept in a field so a cancel request can flag it. Example: maxAge 86,400,000 and a timestamp
     * saved two days earlier gives timeSinceSave 172,800,000, which is over the limit, so the
     * status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long timeSinceSave = loadTime - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as stale
					// whenever a limit is set.
					if(0 < maxAge && (
							0 > timeSinceSave || 
							maxAge < timeSinceSave)) 
					{
						// only load if file has been modified in maxAge time period
						setStatus(PlaylistStatus.STALE);
					} else {
						// file is fresh
						pl = loader.read(this);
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
		return pl;
	}
    
	// static helper functions
	static PlaylistStatus getStatus(ContextWrapper c) {
		// Returns UNKNOWN when no job has stored a status yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREFS_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException falls through to the same path.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(null != pl && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if(null == loader) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from also reaching the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * commit writes synchronously, so the static status helpers called from other components see
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus stat) {
    	status = stat;
    	SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(null != editor) {
    			editor.putString(PREFS_STATUS, stat.name());
    			editor.commit();
    		}
    	}
    }
    
	/**
	 * Reports the current status field, so callers set the error status before calling this. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistID) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a loader that is writing a file from being flagged cancelled when
        // the service is destroyed.
        if(status != PlaylistStatus.SAVING && 
        		null != loader && 
        		(loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if(null != expander && (
        		expander.isPending() ||
        		expander.isRunning())) 
        {
        	expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) { 
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 × 60 × 60,000 = 86,400,000 milliseconds.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			24l * 60l * 60000l); // default to 1 day
            	if(null == filename || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist pl = loadPlaylist(filename, maxAge);
            	// A cancel request during the load discards any playlist that was read and reports
            	// CANCELLED_LOADING instead.
            	if(cancelled || 
                		(null != loader && loader.isCancelled()) ||
                		(null != expander && expander.isCancelled())) 
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	if(null != pl) {
            		// file loaded
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The shared playlist is replaced before the broadcast, so receivers that call
            		// getCurrentPlaylist get the new one.
            		currentPlaylist = pl;
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
            	} else {
            		// unable to load file
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
            		// receivers can tell why the load failed.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
            	}
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is read once, so a playlist set through setCurrentPlaylist during the
            	// job does not change what is expanded.
            	Playlist sourcePlaylist = currentPlaylist;
    			if(null == sourcePlaylist) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
            	String sourcePlaylistID = sourcePlaylist.id;
                // A missing extra gives resource ID 0, which getStringArray is then asked to
                // resolve.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String targetFile = intent.getStringExtra(EXTRA_FILENAME);
            	boolean doSave = false;
            	// A null filename passes this check, so doSave can be true, but savePlaylist then
            	// rejects the null and reports ERROR_SAVING.
            	if(!"".equals(targetFile) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) 
            	{
            		doSave = true;
            	}
            	Playlist result = null;
            	// This checks only for cancel requests that arrived before the expander is
            	// created.
            	if(cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, sourcePlaylist.id);
        			return;
                } else {
	            	Resources r = getResources();
	            	if(null != r) {
	            		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	            		if(null != expander) {
	            			String[] files = r.getStringArray(filesResID);
	            			String[] titles = r.getStringArray(titlesResID);
	            			String[] descriptions = r.getStringArray(descriptionsResID);
	            			String[] trackTypes = r.getStringArray(tracktypesResID);
	            			expander.author = sourcePlaylist.author;
	            			expander.summary = sourcePlaylist.summary;
	            			expander.description = sourcePlaylist.description;
	            			expander.link = sourcePlaylist.link;
	            			result = expander.expand(files, titles, descriptions, trackTypes).build();
	            		}
	            	}
            	}
            	// A cancel during expand takes precedence over a built result, which is then
            	// dropped without replacing the shared playlist.
            	if(null != expander && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylistID);
            	} else if(null != result) {
            		setStatus(PlaylistStatus.EXPANDED);
    				if(null != result) {
    					Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = result;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                		sendBroadcast(broadcastIntent);
    				}
    				// The save runs after the EXPANDED broadcast, so the stored status moves on to
    				// SAVING and then to SAVED or ERROR_SAVING.
    				if(doSave) {
						savePlaylist(result, targetFile);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, sourcePlaylistID);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Saves whatever playlist is shared when this request is handled, which may be the
            	// result of an earlier load or expand.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_EXPAND_LOAD.equals(action)) {
            	// handle in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			final String action = intent.getAction();
			// The cancelled flag is never reset, so later load or expand requests handled by this
			// same service instance are also reported as cancelled. The cancel intent still goes
			// to super and is queued, but onHandleIntent ignores it.
			if(ACTION_CANCEL_EXPAND_LOAD.equals(action)) {
				cancelled = true;
				if(null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    
}
