package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. That is why the fields both sides touch are
 * volatile. Status is also stored in SharedPreferences, so the static helpers can read it without
 * a running instance.
 */
public class Audio217122_PlaylistManager extends IntentService {

    // Cached playlist.
    private static Playlist playlist;
    
    // Playlist loader; used to cancel loading in progress if requested.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander; used to cancel expanding in progress if requested.
    private volatile Playlist.PlaylistExpander expander;

    // Status of current operation (or last operation if no operation in progress).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Whether service has been cancelled.
    private volatile boolean cancelled;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio217122_PlaylistManager() {
        super("Audio217122_PlaylistManager");
    }
    
    /**
     * Gets the cached playlist, or null if it has not been set.
     */
    static Playlist getPlaylist() {
    	// The field is shared across the process. It is replaced only by a load or expand that was
    	// not cancelled and produced a playlist, or by setPlaylist.
    	return playlist;
    }
    
    /**
     * Loads the playlist from a file, blocking until loading is complete.
     *
     * @param filename  The file to load the playlist from.
     * @param maxAge    Maximum age of file in milliseconds; older files are treated as stale. Not checked if not positive.
     * @return          The loaded playlist, or null if there was a problem.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on cancel, on a failed open, on a stale file or on any IOException; the
        // reason is left in status.
        Playlist loaded = null;

        // Sanity check the loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
        	long localTime = System.currentTimeMillis();

        	// Sanity check file first.
       		loader.load(this, filename);

            // If cancelled or failed getting to the file don't look further.
            if (!loader.isCancelled()
            		&& !loader.isFailed()
            		) {
            	// If max age has been specified and the file's age is negative or
            	// beyond the max age, the playlist is considered to be stale.
            	long fileAge = localTime - loader.timestamp;
            	// Example: maxAge 86400000 (one day) with a file 25 hours old gives fileAge
            	// 90000000, so the file is STALE and is not read. A future timestamp gives a
            	// negative age and is also STALE. A maxAge of 0 or less skips the check.
            	if (maxAge > 0
            			&& (fileAge < 0 || fileAge > maxAge)) {
            		setStatus(PlaylistStatus.STALE);
            	} else {        	
            		loaded = loader.read(this);
            		setStatus(PlaylistStatus.FRESH);
            	}
            }
        } catch (final FileNotFoundException e) {
        	// FileNotFoundException is a subclass of IOException, so this catch must stay before
        	// the IOException one or the code will not compile.
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		

        return loaded;
    }

	/**
	 * Gets current playlist status from persistent store.
	 * @param contextWrapper The context from which to read the status.
	 * @return The playlist status; {@link PlaylistStatus#UNKNOWN} if playlist status is not in persistent store.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. This preference file name and the "STATUS" key must match the
		// ones in setStatus.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// Enum valueOf throws IllegalArgumentException if the stored text is not the name
				// of a current PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
    	// Only replaces the cache; no status change and no broadcast.
    	Audio217122_PlaylistManager.playlist = playlist;
    }

	/**
	 * Saves a playlist to a file.
	 * @param saveList The playlist to save.
	 * @param filename The file to save the playlist to.
	 */
	private void savePlaylist(Playlist saveList, String filename) {
		// Make sure there is something to save.
		if (saveList == null
				|| filename == null
				|| "".equals(filename)) {
			// Also covers a SAVE sent before anything was cached. A null filename is then left out
			// of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		
		// Set here too, so a save started after EXPAND is marked SAVING; onDestroy leaves the
		// loader alone while this status holds.
		setStatus(PlaylistStatus.SAVING);
	
		// Sanity check the loader.
		loader = new Playlist.PlaylistLoader(saveList);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			// The call didn't fail, so consider it to have succeeded.
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast intent.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			
			// Skips the error report below, which is reached only after an IOException.
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Report error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets current playlist status in persistent store.
	 * @param status The playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError sends this.status. commit() writes
		// synchronously, so getStatus elsewhere sees the new value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts an error to registered recipients.
	 * @param filename The name of the file being handled when the error occurred.
	 * @param playlistName The id of the playlist being handled when the error occurred.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass the status in the intent.
		broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		// STATUS is always sent; FILENAME and PLAYLIST_ID only when they are non-null.
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		if (playlistName != null) {
			broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading. The value is read from preferences, so it outlives the
		// service until the next setStatus.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Don't cancel if saving.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }

        // Cancel any expanding in progress.
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
            	// Cancel expanding.
        		expander.cancel();
            }
        }
        
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// CANCEL is acted on here on the main thread. onHandleIntent would only reach it after
    		// the job currently running had finished.
    		if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.CANCEL".equals(action)) {
    			// Once set, this stays true for the life of this instance, so later LOAD and
    			// EXPAND intents it handles end as cancelled.
    			cancelled = true;
        		
    			// Cancel loading.
    			if (loader != null) {
    				// Cancel loading by setting the loader's state.
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			// Cancel expanding.
    			if (expander != null) {
    				expander.cancel();
    			}

    			// onDestroy then runs and repeats the cancellation of anything still pending or
    			// running.
    			stopSelf();
        	}
    	}
    	
        // CANCEL is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Playlist tempPlaylist = null;

            final String action = intent.getAction();
            // Load.
            if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.LOAD".equals(action)) {
            	// Persisted before the work starts, so isLoading reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);

                // Get the file to load and the maximum age of the file.
            	final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
    			// Defaults to one day; pass 0 or less to load regardless of file age.
    			final long maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					86400000L);
    			
                if (filename != null
                		&& !"".equals(filename)) {
                	tempPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, so a late cancel still discards the result
                    // and leaves the cache unchanged.
                    if (cancelled
                    		||
                    		loader != null && loader.isCancelled()
                    		||
                    		expander != null && expander.isCancelled()
                    		) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
        			} else {
        				if (tempPlaylist != null) {
        	            	if (tempPlaylist != null) {
        	                	// The cache is replaced before sendBroadcast, so receivers calling
        	                	// getPlaylist see the new playlist.
        	                	Intent broadcastIntent = new Intent();
        	                	broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                	
        	                	// Cache playlist.
        	                	playlist = tempPlaylist;
        	                	
        	                	// Pass file name in intent so recipients can check to see if they need to refresh.
        	                	broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
        	                	sendBroadcast(broadcastIntent);
        	                }
        				} else {
        	            	// The status extra carries the reason (NOT_FOUND, STALE,
        	            	// ERROR_LOADING). If the open failed without throwing, it is still
        	            	// LOADING.
        	            	Intent broadcastIntent = new Intent();
        	            	broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	            	// Pass the status in the intent.
        	            	broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
        	
        	            	// Pass file name in intent so recipients can decide if they should act on this intent.
        	            	broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
        	            	sendBroadcast(broadcastIntent);
        	            }
        			}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            // Expand.
            else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// The cache is read once into a local, so a setPlaylist from elsewhere cannot
            	// change the source during the expand.
            	final Playlist sourcePlaylist = playlist;
                if (sourcePlaylist != null) {
                	final String playlistName = sourcePlaylist.id;
                	// A missing extra leaves 0, which is not a valid resource id, so
                	// getStringArray below throws Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                	final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                	// A missing FILENAME gives null, which passes this test; savePlaylist then
                	// reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename)
                			&& intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // Checked only before starting; a cancel during the expand is caught through
	                // expander.isCancelled below.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylist.id);
	                	return;
	                } else if (sourcePlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
	                		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	                		
	                		if (expander != null) {
		                		// The four arrays are passed to expand side by side.
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                			
		                		// Copy the playlist's attributes to the expander.
		                		expander.creator = sourcePlaylist.creator;
		                		expander.annotation = sourcePlaylist.annotation;
		                		expander.info = sourcePlaylist.info;
		                		expander.image = sourcePlaylist.image;

	                			// Get all tracks.
	                			tempPlaylist = expander
	                					.expand(files
	                							, titles
	                							, descriptions
	                							, trackTypes
	                							)
	                					.build();
	                		}
	                	}
	                }
	                
                	// Check to see if expanding was cancelled.
    				if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistName);
		            } else {
		                if (tempPlaylist != null) {
		                	// EXPANDED is set and broadcast before the optional save, so receivers
		                	// see EXPANDED and then SAVING and SAVED or ERROR_SAVING.
		                	setStatus(PlaylistStatus.EXPANDED);
		                	
		                	if (tempPlaylist != null) {
			                	Intent broadcastIntent = new Intent();
			                	broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	
			                	// Cache playlist.
			                	playlist = tempPlaylist;
			                	
			                	// Pass playlist id in intent so recipients can check to see if they need to refresh.
			                	broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
			                	sendBroadcast(broadcastIntent);
			                }
		                	
		                	// Try saving playlist in expanded form.
		                	if (saveAfterExpanding) {
		                		// A failed save does not undo the expanded playlist already
		                		// cached.
		                		savePlaylist(tempPlaylist, filename);
		                	}
		                } else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistName);
		                }
		            }
                } else {
                	// Nothing is cached, so there is no source and no id to report.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            // Save.
            else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; a null cache ends as ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev674155.app695224.Audio217122.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand.
        	}
        }
    }

}
