package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An IntentService (asynchronous task running in its own thread) that does nasty file IO for loading,
 * expanding and saving Playlists
 * 
 */
public class Audio217128_PlaylistManager extends IntentService {
	
	static final String TAG = "Audio217128_PlaylistManager";
	/**
	 * Status is persisted in its own preferences file so readStatus() can report it from any
	 * context, even after this service instance is gone.
	 */
	static final String PREFS_NAME = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	static final String EMPTY = "";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000. Used when the load intent carries
	 * no max-age extra.
	 */
	static final long DEFAULT_AGE_LIMIT = 86400000L;
	
	static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.CANCEL";
	
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A reference to the main (static) Playlist object 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so the playlist outlives each service instance. It is replaced only after a
	 * successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Asynchronous tasks for loading and expanding playlists, with shared state
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so every later intent handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	
	
	
	/**
	 * readStatus()
	 * returns the status last persisted by this service
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences status = context.getSharedPreferences(PREFS_NAME, 0);
		if(status != null && status.contains(KEY_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			persistedStatus = PlaylistStatus.valueOf(status.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return persistedStatus;
	}
	/**
	 * Convenience method for checking if the persisted status is EXPANDING 
	 * 
	 * @return <code>true</code> if the persisted status is <code>EXPANDING</code> otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Convenience method for checking if the persisted status is EXPANDING or LOADING
	 * 
	 * @return <code>true</code> if the persisted status is <code>EXPANDING</code> or <code>LOADING</code> otherwise <code>false</code>
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method for checking if the persisted status is SAVING or EXPANDING
	 * 
	 * @return <code>true</code> if the persisted status is <code>SAVING</code> or <code>EXPANDING</code> otherwise <code>false</code>
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand can end with savePlaylist() when autosave
		// is requested.
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * No-op constructor
	 */
	public Audio217128_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// stop an unfinished loader unless a save is in progress
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// update status to reflect calling the long running loadPlaylist()
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit. Zero or a negative value disables the age
				// check in loadPlaylist().
				final long freshnessCheckInterval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_AGE_LIMIT);
				
				// A null or empty filename reports ERROR_LOADING without touching the loader.
				if(filename != null && !EMPTY.equals(filename)) {
					// load a Playlist, if it's not stale
					Playlist pl = loadPlaylist(filename, freshnessCheckInterval);
					
					// Don't process result if task was cancelled or a new task started...
					if(cancelled || ( loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(pl != null) {
						if(pl != null) {
							// Broadcast that we loaded and parsed the playlist file (not that we have expanded it yet)
							final Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers find the new playlist through
							// getCurrentPlaylist().
							setCurrentPlaylist(pl);
							response.putExtra(EXTRA_FILENAME, filename );
							sendBroadcast(response);
						}
					} else {
						final Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist(): STALE, NOT_FOUND or
						// ERROR_LOADING. It can also still be LOADING if the loader was cancelled
						// or failed without throwing.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename );
						sendBroadcast(response);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist() cannot change
				// the playlist being expanded.
				final Playlist current = currentPlaylist;
				if(current != null) {
					final String playlistId = current.id;
					
					// A missing resource-id extra yields 0, which names no resource, so
					// getStringArray() below throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows autosave. savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					final boolean autosave = !EMPTY.equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					Playlist pl = null;
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						final Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if(expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] types = res.getStringArray(trackTypesId);
								// Transfer metadata templates from the playlist
								expander.titleTemplate = current.titleTemplate;
								expander.artistTemplate = current.artistTemplate;
								expander.descriptionTemplate = current.descriptionTemplate;
								expander.albumTemplate = current.albumTemplate;
								// expand data from arrays and transfer the result
								pl = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Discard result if task was cancelled or a new task started...
					if(expander != null && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(pl != null) {
						// EXPANDED is stored first. An autosave below then moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if(pl != null) {
							// Broadcast that we have expanded the tracks for the playlist
							final Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							response.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id );
							sendBroadcast(response);
						}
						
						if(autosave) savePlaylist(pl, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// While the status is SAVING, onDestroy() does not cancel the loader that
				// savePlaylist() creates.
				setStatus(PlaylistStatus.SAVING);
				
				// save the Playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand()
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand() runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
				
			} 
		}
		// The cancel intent is still queued. Its branch in onHandleIntent() does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
	/**
	 * loadPlaylist(String filename, long maxAge)
	 * 
	 * Load the playlist from file, unless it is too old.
	 * 
	 * Should only be called from onHandleIntent(), so is synchronous. Careful if you subclass
	 * - API defined in the comment for onHandleIntent() is that work should be taken off the
	 * UI thread, so await completion before returning.
	 * 
	 * @param filename
	 * @param maxAge - how old the data can be before it is considered stale
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		
    	Playlist result = null;
    	
		// Kept in a field so onStartCommand() and onDestroy() can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted in the age.
				final long checkTimestamp = System.currentTimeMillis();
				// try to load the metadata
				loader.load(Audio217128_PlaylistManager.this, filename);
				
				if(!loader.isCancelled() && !loader.isFailed()) {
					// For example, with maxAge 86400000, a file stamped 90000000 ms before the
					// check has age 90000000 > maxAge, so it is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					final long age = checkTimestamp - loader.timestamp;
					
					// use the file if there is no age limit or it is within the limit
					if((maxAge <= 0 || age >= 0 && age <= maxAge)) {
						result = loader.read(Audio217128_PlaylistManager.this);

						// update status
						setStatus(PlaylistStatus.FRESH);
					} else {
						// file is too old to trust
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch(FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
		
	}
	
	/**
	 * savePlaylist (Playlist pl, String filename)
	 * Save the Playlist to a file
	 * 
	 * @param pl - the Playlist to save
	 * @param filename - a String to use as the filename
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if(pl != null && filename != null && !EMPTY.equals(filename)) {
	        // try to save the file
        	setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist to write.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
						loader.save(Audio217128_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						// notify the outside world of success
						final Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_SAVED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(response);
						// Returning here skips the error handling at the end of the method.
						return;

				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the arguments are rejected or save() throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * setStatus(PlaylistStatus status)
	 * Helper method for changing the service state.
	 * 
	 * @param s
	 */
	private void setStatus(final PlaylistStatus s) {
		// The field is set first because broadcastError() and the not-loaded broadcast read it.
		// commit() writes synchronously, which is acceptable on the worker thread.
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A helper method to send out a broadcast with the PlaylistStatus, filename and/or playlistId (all optional)
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// notify the outside world of failure
		final Intent response = new Intent();
		response.setAction(ACTION_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status setStatus() last stored, so callers set the status before
		// calling this.
		response.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(response);
	}
	
}
