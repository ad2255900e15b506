package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * CANCEL is acted on in onStartCommand on the main thread. Progress is stored in shared
 * preferences, and results are sent as broadcasts with CATEGORY_DEFAULT.
 */
public class Audio217133_PlaylistManager extends IntentService {

	public Audio217133_PlaylistManager() {
		super("Audio217133_PlaylistManager");
	}
	
	/**
	 * Gets the playlist which has already been loaded. To load a playlist send 
	 * an intent with action 
	 * com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.LOAD.
	 * To cancel a playlist load, send an intent with action 
	 * com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.CANCEL.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the playlist from storage.
	 * 
	 * @param filename the fully-qualified filename of the playlist
	 * @param maxAge playlists older than this are considered stale
	 * <p>If maxAge is less than zero or equal to zero then the max age is ignored.
	 * @return the current playlist file as a Playlist object if the file exists 
	 * and is valid and not stale, and null otherwise 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist retvalPlaylist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while the load runs.
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return retvalPlaylist;
		} 
		
		try {
			
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long ageOfPlaylist = now - loader.timestamp;
				// A maxAge of zero or less turns off the age check. A negative age, meaning a
				// modification time in the future, counts as stale. Example: with the one-day
				// default of 86,400,000 ms, a file changed 25 hours ago has an age of 90,000,000
				// ms, so it is STALE and null is returned.
				if (maxAge > 0l && (ageOfPlaylist < 0l || ageOfPlaylist > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					retvalPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch(FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retvalPlaylist;
	}

	/**
	 * Returns the status of the current playlist operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retvalStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(SHARED_PREFS_STATUS)) {
			String status = prefs.getString(SHARED_PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// setStatus stores status.name(), so the stored text maps back to a constant here; any
			// other text would make valueOf throw IllegalArgumentException.
			retvalStatus = PlaylistStatus.valueOf(status);
		}
		return retvalStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the current playlist to local storage.
	 * <p>If the playlist or filename is null, or the filename is empty, then 
	 * nothing is saved.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the fully-qualified filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || 
				null == filename || "".equals(filename)) 
		{
			// A null filename is still broadcast, just without the filename extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);	    
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) 
		{
			return;
		}
		
		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);	    
		}	
	}

	/**
	 * Sets the status and saves it to shared preferences so other threads 
	 * can access it.
	 * 
	 * @param status the status for the current playlist operation
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and readStatus in other components sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message with PlaylistManager.BROADCAST_ERROR and 
	 * the specified filename and playlist id as the extras.
	 * 
	 * @param filename the filename of the playlist that was being processed
	 * @param playlistId the playlist id of the playlist that was being processed
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first to report the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * Returns true if the playlist manager is expanding the playlist.
	 * <p>To cancel an expand request send an intent with action 
	 * com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.CANCEL
	 * to the context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	/**
	 * Returns true if the status for the playlist manager is LOADING or
	 * EXPANDING, false otherwise.
	 * <p>To cancel a load or expand request send an intent with action 
	 * com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.CANCEL
	 * to the context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status || 
				PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Returns true if the status for the playlist manager is SAVING or
	 * EXPANDING, false otherwise.
	 * <p>To cancel a save or expand request send an intent with action 
	 * com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.CANCEL
	 * to the context.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || 
				PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isRunning() || loader.isPending())) 
		{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent || null == intent.getAction()) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// Set before the filename check so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			
			if (null != filename && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);	    
				return;
			}
			
			// Checked after the load because CANCEL can mark the loader or expander cancelled from
			// the main thread while loading. A loader that reports done at this point is also
			// treated as cancelled.
			if (cancelRequested || 
					(null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled())) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
			    broadcastError(filename, null);	    
			} else if (null != playlist) {
				if (null != playlist) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(loadedIntent);
				}
			} else {
				// The status sent here is the one left by loadPlaylist: STALE, NOT_FOUND or
				// ERROR_LOADING. It is still LOADING when the loader reported an error without
				// throwing.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(notLoadedIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist already in memory, so a LOAD or setCurrentPlaylist must come
			// first.
			Playlist oldPlaylist = currentPlaylist;
			
			if (null == oldPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);	    
				return;
			}
			
			String playlistId = oldPlaylist.id;
			Playlist expandedPlaylist = null;
			
			// All four ids must be supplied, because 0 is not a valid resource id and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = 
				(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Resources resources = null;
			
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, oldPlaylist.id);	    
				return;
			} else if (null != oldPlaylist 
					&& null != (resources = getResources()))
			{
				// The expanded playlist keeps the old id, title, modification time, size,
				// source and info.
				expander = new Playlist.PlaylistExpander(
						oldPlaylist.id, oldPlaylist.title);
				if (null != expander) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.lastModified = oldPlaylist.lastModified;
					expander.size = oldPlaylist.size;
					expander.source = oldPlaylist.source;
					expander.info = oldPlaylist.info;
					expandedPlaylist = expander.expand(
							files, titles, descriptions, trackTypes).build();
				}
			}
			
			// onStartCommand may call expander.cancel during expand, so a result built after
			// cancellation is dropped.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);

				if (null != expandedPlaylist) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast and before the optional save, so both see the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					loadedIntent.putExtra(
							EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.sendBroadcast(loadedIntent);
				}
				
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			
			// Set before savePlaylist so onDestroy will not cancel the loader used for the save.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);	
			
		} else if (ACTION_CANCEL.equals(action)) {
			// All cancel work is already done in onStartCommand, so nothing is left to do on the
			// worker thread.
			return;
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the queue, so cancelling here
		// reaches a load or expand already running instead of waiting behind it.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which also cancels any loader or expander still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Volatile because these fields are written on the main thread in onStartCommand and onDestroy
     * and read on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    
    /**
     * Static, so it outlives a service instance and other components can read it through
     * getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

	static final 
	    private String SHARED_PREFS_NAME = "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager";

	static final String SHARED_PREFS_STATUS = "STATUS";

	static final String BROADCAST_ERROR =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.ERROR";  
	
	static public final String PLAYLIST_LOADED_ACTION =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_LOADED";  
	
	static public final String PLAYLIST_NOT_LOADED_ACTION =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  

	static public final String PLAYLIST_EXPANDED_ACTION =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  
	
	static public final String PLAYLIST_SAVED_ACTION =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.broadcast.PLAYLIST_SAVED";  

	static public final String ACTION_LOAD =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.LOAD";

	static public final String ACTION_EXPAND =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.EXPAND";

	static public final String ACTION_SAVE =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.SAVE";

	static public final String ACTION_CANCEL =
	    "com.mivorio.dev674155.app695224.Audio217133.PlaylistManager.action.CANCEL";

	static public final String EXTRA_MAX_AGE_MILLISECS =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	static public final long DEFAULT_MAX_AGE_MILLISECS = 
		24l * 60l * 60l * 1000l;
	
	static public final String EXTRA_FILES_RES_ID =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	
	static public final String EXTRA_TITLES_RES_ID =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static public final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static public final String EXTRA_FILENAME =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";

	static public final String EXTRA_STATUS =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";

	static public final String EXTRA_PLAYLIST_ID =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";

	static public final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
