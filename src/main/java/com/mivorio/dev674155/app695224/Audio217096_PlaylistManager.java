/*
 * Handles playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist from a named file if it is recent enough, EXPAND builds a larger playlist from the
 * current one plus string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components. Results go out as broadcasts with
 * filename, status or playlist id extras. The static currentPlaylist links the actions: LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it, so one of them or setCurrentPlaylist must run
 * first.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217096_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it stays null until one of these sets it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true by a CANCEL intent; nothing in this class clears it, so later intents
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio217096_PlaylistManager() {
		super("Audio217096_PlaylistManager");
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Returns the playlist only when the file loads and its age fits maxAge; for example, with
     * maxAge 86400000 and a file stamped two hours earlier, the age is 7200000 and the result is
     * FRESH. A maxAge of zero or less turns off the age check, and a timestamp later than now
     * counts as STALE. If the loader reports cancelled or failed, it returns null and leaves the
     * status unchanged.
     */
    private com.mivorio.dev674155.app695224.Playlist loadPlaylist(String fn, long maxAge) {
    	
    	Playlist playlist = null;
    	
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return playlist;

		try {
			// The time is taken before the load, so the time spent reading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			storage.load(this, fn);
			if (!storage.isCancelled() && !storage.isFailed()) {
				long age = now - storage.timestamp;    				
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					playlist = storage.read(this); // Load playlist
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING); 
		}
		
		return playlist;
    	
    } // loadPlaylist
    
    /**
     * Reads the status that setStatus stored, so any component with a context can check progress;
     * it gives UNKNOWN when nothing is stored yet. Enum.valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager", Context.MODE_PRIVATE);
    	if ((sp != null) && sp.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and sends
     * an ERROR broadcast carrying whatever filename it got. Success ends with SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String fn) {
		if ((p != null) && (fn != null) && (!"".equals(fn))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			boolean saved = false;
			storage = new Playlist.PlaylistLoader(p);
			if (storage != null) {
				try {
					storage.save(this, fn);
					setStatus(PlaylistStatus.SAVED);
					// Let interested parties know
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", fn);
					sendBroadcast(broadcast);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fn, null);
			}
			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
    } // savePlaylist
    
    /**
     * The field and the preference are updated together; commit() writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	SharedPreferences p = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager", Context.MODE_PRIVATE);
    	if (p != null) {
        	Editor e = p.edit();
        	if (e != null) {
        		e.putString("STATUS", s.name());
        		e.commit();
        	}
    	}
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String fn, String p_id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (fn != null) broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", fn);
		if (p_id != null) broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", p_id);
		sendBroadcast(broadcast);
    }
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader in the middle of a save is not cancelled, so a running SAVE can finish writing its
	 * file.
	 */
	@Override
	public void onDestroy() {
		
		if ((status != PlaylistStatus.SAVING)
				&& (storage != null) 
				&& (storage.isPending() || storage.isRunning())
				) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
		    final String action = intent.getAction();
		    
		    if ("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.action.LOAD".equals(action)) {
		    	
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	// If the playlist does not load it broadcasts PLAYLIST_NOT_LOADED with its status and fn (extras)
		    	
		    	// Get the parameters
		    	String fn = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
		    	// The default maximum age, 86400000 ms, is 24 hours.
		    	long maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
		    	
		    	Playlist playlist = null;
		    	if ((fn == null) || ("".equals(fn))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fn, null);
		    	} else {
		    		// Try to find the playlist
		    		playlist = loadPlaylist(fn, maxAge);
		    	
		    		// Cancellation is checked before the result, so a cancelled load reports
		    		// CANCELLED_LOADING even when a playlist was read.
		    		if (cancelled || (storage != null && storage.isCancelled()) || (expander!= null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(fn, null);
		    		} else if (playlist != null) {
					 	if (playlist != null) {
							// Let interested parties know
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can call
							// getCurrentPlaylist straight away.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", fn);
							sendBroadcast(broadcast);
					 	}
		    		} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, or it is still
						// LOADING if the loader stopped as cancelled or failed without an
						// exception.
						broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", fn);
						sendBroadcast(broadcast);
		    		}
		    	}
				
		    } else if ("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.action.EXPAND".equals(action)) {
		    	
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// Errors are returned in an ERROR broadcast
		    	// Playlist to be extended is the "current" one
		    	// If there is no current playlist then an error is broadcast

				String playlist_id = null;
				Playlist playlist = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int desc_res_id = 0;
				int track_types_res_id = 0;
				boolean save_it = false;
				String fn = null;

		    	// EXPAND always works from the current playlist, not from a file.
		    	playlist = currentPlaylist;
				if (playlist == null) {
					// Broadcast that playlist could not be expanded and return
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {	

					// Playlist_id
					playlist_id = playlist.id;
					
					// Get the other parameters
					files_res_id = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_res_id = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					desc_res_id = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					track_types_res_id = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);    		

					// fn
					fn = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");

					// save_it?
					save_it = (!"".equals(fn)) && 
							(intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));					
					
					// Expand the playlist
			    	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null){
		    			
		    			// Get any resources
		    			Resources res = getResources();
		    			if (res != null) {

			            	// The expander starts from the current playlist's id and title, and
			            	// the lines below copy its artist, artwork, album and genre, so the
			            	// expanded playlist keeps them.
			            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            	if (expander != null) {
			            		
			        			final String[] files = res.getStringArray(files_res_id);
			        			final String[] titles = res.getStringArray(titles_res_id);
			        			final String[] desc = res.getStringArray(desc_res_id);
			        			final String[] track_types = res.getStringArray(track_types_res_id);			            		
			            		
				            	// Get the existing playlist values
			            		expander.artist = playlist.artist;
			            		expander.artwork = playlist.artwork;
			            		expander.album = playlist.album;
			            		expander.genre = playlist.genre;
			            		
			            		// Expand the playlist
			            		playlist = expander.expand(files, titles, desc, track_types).build();
			            		
			            	} else {
			            		playlist = null;
			            	}
		    			} else {
		    				playlist = null;
		    			}
					}
		    		
		    		// An expander cancelled from onStartCommand or onDestroy takes priority over
		    		// any result it built.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist_id);
		    		} else if (playlist != null) {
		    			
		    			setStatus(PlaylistStatus.EXPANDED);

			 			if (playlist != null) {
			        		// Let interested parties know
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so a following SAVE writes the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
			 			}
			 			
						// If a filename has been supplied then save the playlist
						if (save_it) {
							savePlaylist(playlist, fn);
						}

		    		} else if (!cancelled) {
						// This runs only when expansion produced no playlist without being
						// cancelled; when the cancelled flag is set, the error was already sent
						// above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
		    		}
					
				}
				
		    } else if ("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.action.SAVE".equals(action)) {
			
		    	// SAVING is set before savePlaylist runs, so an onDestroy during the save leaves
		    	// the loader alone.
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	// Get the parameters
				String fn = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fn);
		    
		    } else if ("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.action.CANCEL".equals(action)) {
		    	 
		    }
			
		} // if (intent != null)
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here on the main thread because queued intents reach onHandleIntent
		// only after the current one finishes. It flags the service and the live loader or
		// expander, then stops the service.
		if ((intent != null) && ("com.mivorio.dev674155.app695224.Audio217096.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// Note: We are asked to stop immediately
			// Cancel the loader or expander
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Also stop
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
