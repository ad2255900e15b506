/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * and reports its outcome as a broadcast. The static currentPlaylist is the shared hand-off: a
 * successful load or expand replaces it, and expand and save read it, so an expand needs a
 * playlist set beforehand. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the instance and cancels the active loader or expander so the running request can notice.
 * The persisted status lets the static helpers tell other components whether work was cut short.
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

public class Audio217120_PlaylistManager extends IntentService
{
	// Intents
	// *******
	
	public static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.action.LOAD";
	/**
	 * EXPAND builds a new playlist from currentPlaylist plus four string-array resources, and SAVE
	 * writes currentPlaylist to a file. CANCEL is acted on only in onStartCommand; onHandleIntent
	 * has no branch for it.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.action.CANCEL";
	
	/**
	 * LOADED and SAVED carry EXTRA_FILENAME, and EXPANDED carries EXTRA_PLAYLIST_ID. NOT_LOADED
	 * and ERROR carry EXTRA_STATUS plus whichever of filename or playlist id the failing request
	 * knew.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A long read by LOAD, defaulting to one day. A value of zero or below turns off the staleness
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences
	// ***********
	
	public static final String PREF_NAME = "com.mivorio.dev674155.app695224.Audio217120.PlaylistManager";	

	/**
	 * Holds the name() of the last status passed to setStatus; sGetStatus turns it back into the
	 * enum.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	// Playlist object
	// ***************
	
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * LOADED and EXPANDED receivers fetch the playlist here, since the broadcasts do not carry it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	
	// Data
	// ****	
		
	// used to cancel loading/expanding
	private volatile boolean cancelled = false; 
	
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loader
	private volatile Playlist.PlaylistLoader loader = null;
	
	// expander
	private volatile Playlist.PlaylistExpander expander = null;
		
	// Constructor
	// ***********
	
	public Audio217120_PlaylistManager()
	{
		super("Audio217120_PlaylistManager");
	}
	
	// Public methods
	// **************
	
	static PlaylistStatus sGetStatus (ContextWrapper cw)
	{
	    // Reads the persisted value, so it works with no service instance alive. Returns UNKNOWN
	    // when the key is absent. A stored name that matches no constant makes valueOf throw.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
	    if ((prefs != null) && (prefs.contains(PREF_STATUS)))
	    {
		String name = PlaylistStatus.UNKNOWN.name();
		name = prefs.getString(PREF_STATUS, name);
		
		status = PlaylistStatus.valueOf(name);
	    }
	    
	    return(status);
	}	
	
	static boolean isExpanding(ContextWrapper cw)
	{
		boolean ret_val = false;
		
		// if service was stopped (or killed) while expanding this status will be set
		
		PlaylistStatus status = sGetStatus(cw);
		if (status == PlaylistStatus.EXPANDING) { ret_val = true; }
		
		return(ret_val);
	}
	
	/**
	 * LOADING or EXPANDING is written before the work starts and replaced when it ends, so finding
	 * either here means the worker stopped partway.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		// check whether playlist manager was interrupted in loading/expanding
		
		boolean ret_val = false;
		
		PlaylistStatus status = sGetStatus(cw);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) { ret_val = true; }
		
		return(ret_val);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		// check whether playlist manager was interrupted in saving/expanding
		
		boolean ret_val = false;
		
		PlaylistStatus status = sGetStatus(cw);
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) { ret_val = true; }
		
		return(ret_val);
	}
	
	// Private methods
	// ***************
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds)
	{
		// Returns null unless the file loads, is fresh and is read. Status becomes FRESH, STALE,
		// NOT_FOUND or ERROR_LOADING; after a cancel or a failure without exception it stays at
		// the caller's LOADING.
		Playlist ret_val = null;
		
		// try to load a saved expanded playlist file at filename
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so time spent reading the file does not add to the playlist's
				// age.
				long currentMillis = System.currentTimeMillis();
				
				loader.load(this,filename);
				
				if (loader.isCancelled()) { /* cancelled */ }
				else if (loader.isFailed()) 
				{ 
					// playlist wasn't loaded
				} 
				else
				{
					long elapsedMillis = currentMillis - loader.timestamp;
					// Example: timestamp 1,000, now 90,000,000, max 86,400,000 gives elapsed
					// 89,999,000, which is over the max, so STALE and null. A timestamp later than
					// now gives a negative elapsed value and also counts as stale.
					if ((maxAgeInMilliSeconds > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeInMilliSeconds))) 
					{ 
						// STALE is like an error - but not an error 
						
						setStatus(PlaylistStatus.STALE); 
					}
					else
					{
						// return expanded playlist
						ret_val = loader.read(this);
						setStatus(PlaylistStatus.FRESH);					
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return(ret_val);
	}
	
	/**
	 * commit writes synchronously, so the persisted status is on disk before the worker moves to
	 * its next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// save status in preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
			    editor.putString(PREF_STATUS, status.name());
			    editor.commit();
			}
		}	
	}	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
		// A null playlist, or a null or empty filename, skips the save and goes to the error path
		// below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) 
		{
			// also set here because saving may follow expansion
			setStatus(PlaylistStatus.SAVING);
			
			// While status is SAVING, onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this,filename);
					// Cleared only after save returns without throwing, so any IOException falls
					// through to the error path.
					error = false;
					setStatus(PlaylistStatus.SAVED);					
					
					// send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename); 
					sendBroadcast(broadcast);
				} 
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		// ERROR_SAVING is set before broadcastError because that method reads the status field.
		if (error) 
		{ 
			// status for UI agents
			setStatus(PlaylistStatus.ERROR_SAVING); 
			
			// send broadcast
			broadcastError(filename,null);
		}	
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		sendBroadcast(broadcast);		
	}
	
	// Overrides
	// *********
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}	
	
	@Override
	public void onDestroy()
	{		
		// A save in progress is left to finish. A pending or running load is cancelled through its
		// state field, and the expander through cancel().
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) 
			{ 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) 
		{ 
			expander.cancel(); 
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
		
			// ACTION_LOAD
			// ***********
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// get params
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms = 24 × 60 × 60 × 1000.
				long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				
				// use params
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist loadedPlaylist = loadPlaylist(filename,maxAgeInMilliSeconds);
					// The expander field survives across requests in this instance, so an expander
					// cancelled during an earlier EXPAND also makes this load report
					// CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						// onStartCommand already cancelled the loader if appropriate
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers find the new playlist in
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// highlight loader error
						
						// send broadcast
						Intent broadcast = new Intent();
						// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the loader reported failure without throwing.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			
			// ACTION_EXPAND
			// *************
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);				
				
				// get params
				Playlist playlistCopy = currentPlaylist;
				if (playlistCopy != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlistCopy.id;
					
					int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saveAfter off. A null filename still takes the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// use params				
					if (cancelled)
					{
						// onStartCommand already cancelled the expander if appropriate
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistCopy.id);					
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it midway.
							expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
							if (expander != null)
							{ 
								String[] files_copy = resources.getStringArray(files_resId);
								String[] titles_copy = resources.getStringArray(titles_resId);
								String[] descriptions_copy = resources.getStringArray(descriptions_resId);
								String[] trackTypes_copy = resources.getStringArray(trackTypes_resId);
								
								expander.description = playlistCopy.description;
								expander.author = playlistCopy.author;
								expander.category = playlistCopy.category;
								expander.imageUrl = playlistCopy.imageUrl; 
								// The metadata comes from the source playlist; the track lists
								// come from the four resource arrays.
								expandedPlaylist = expander.expand(files_copy, titles_copy, descriptions_copy, trackTypes_copy).build();
							}
						}
					}
					
					// A cancel seen before expanding has already been reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) { /* nothing more to send */ }
					else if ((expander != null) && (expander.isCancelled()))
					{				
						// Reached when the cancel arrived while expand was running rather than
						// before it.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// set currentPlaylist and send broadcast
						
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED or ERROR.
						if (saveAfter) { savePlaylist(expandedPlaylist,filename); }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					// No playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} 
	
			// ACTION_SAVE
			// ***********
			
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, so the expand-then-save path gets the
				// same status.
				setStatus(PlaylistStatus.SAVING);
				
				// get params
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) // runs on the main thread, before the request is queued
	{
		// cancel if appropriate
		
		String action = (intent != null ? intent.getAction() : null);
		// Handled here because onHandleIntent runs requests one at a time, so a queued cancel
		// would only reach the worker after the request it meant to stop had finished.
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			// onHandleIntent will update the status and send the broadcast agents are waiting for
			stopSelf();
		}

		// The IntentService base class queues every intent, including CANCEL, for onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));
	}
}
