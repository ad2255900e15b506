/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents run one at a time
 * on the IntentService worker thread through onHandleIntent. A CANCEL intent is caught earlier in
 * onStartCommand on the main thread, which sets the cancelled flag, cancels whichever loader or
 * expander is active and stops the service. Status lives in a volatile field and is mirrored to
 * private SharedPreferences, so the static getStatus and is… helpers can read it without a service
 * instance. LOAD and EXPAND pass their result to later requests through the static
 * currentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save, cancel) in a service on a separate handler thread.
 */
public class Audio217127_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread. Both loadPlaylist and savePlaylist overwrite it, so it always refers to the
	 * latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander	playlistExpander;
	
	/**
	 * Read by broadcastError for its STATUS extra, so callers set the status first and then
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by CANCEL and never cleared in this class. Once set, any later LOAD with a filename
	 * ends in CANCELLED_LOADING, and any EXPAND with a current playlist ends in
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean	cancelled;
	
	/**
	 * Static, so it outlives any single service instance. EXPAND and SAVE work only on whatever
	 * LOAD or EXPAND last stored here.
	 */
	private static Playlist		currentPlaylist;
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio217127_PlaylistManager() {
        super("Audio217127_PlaylistManager");
    }

	static Playlist getCurrentPlaylist ()
    {
    	return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when loading succeeds and the data is fresh; otherwise it returns
     * null. If the loader ends cancelled or failed, the status is left as the caller set it
     * (LOADING).
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null)
    	{
	    	try
	    	{
	        	long start = System.currentTimeMillis();    		
	        	playlistLoader.load(this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
	            {
	            	// Age is measured from a start time taken before load(), so slow loading does
	            	// not count against maxAge. Example: with the default maxAge of 86,400,000 and
	            	// a timestamp two hours before start, the age is 7,200,000 and the result is
	            	// FRESH. A timestamp later than start gives a negative age, which counts as
	            	// STALE.
	            	long playlistAge = start - playlistLoader.timestamp;
	            	// A maxAge of zero or less turns the freshness check off.
	            	if (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge))
	            	{
	            		// The content is read only after the age check passes, so a stale file
	            		// yields null.
	            		playlist = playlistLoader.read(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
	            	else
	            	{
    	        		setStatus(PlaylistStatus.STALE);
	            	}
	            }
	    	}
	    	catch (FileNotFoundException fnx)
	    	{
        		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException iox) 
	    	{
				iox.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }

    /**
     * Reads the mirrored status from SharedPreferences and returns UNKNOWN when nothing has been
     * stored yet. valueOf throws if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus (ContextWrapper wrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static void setCurrentPlaylist (Playlist currentPlaylist)
    {
    	Audio217127_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast. On success it sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
    		// onDestroy checks for SAVING and, while it is set, leaves the loader alone so a save
    		// is not cut off.
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null)
    		{
        		error = false;
				try
				{
					playlistLoader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException iox)
				{
					iox.printStackTrace();
		    		error = true;
				}
    		}
		}

		if (error)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * commit() writes synchronously, so static readers in other components see the new status as
     * soon as this returns.
     */
    private void setStatus (PlaylistStatus status)
    {
    	this.status = status;

    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    		{
    			edit.putString("STATUS", status.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * The filename and the playlist id are added only when non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError (String filename, String id)
    {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
    }
    
	static boolean isExpanding (ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper wrapper)
	{
    	PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper wrapper)
	{
    	PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
    }

    /**
     * Cancels any loader or expander that is still active before the service goes away.
     */
    @Override
    public void onDestroy() {
    	// A loader is cancelled only while it is pending or running and no save is in progress.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before
                // widening to long.
                final long	maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
            		Playlist loaded = loadPlaylist(filename, maxAge);
            		
            		// The result is used only if neither the service flag, the loader nor the
            		// expander was cancelled. A CANCEL that arrives during loadPlaylist is caught
            		// here.
            		if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
            		{
            			if (loaded != null)
                		{
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    		// The playlist is stored before broadcasting, so receivers calling
                    		// getCurrentPlaylist get the new one.
                    		Audio217127_PlaylistManager.setCurrentPlaylist(loaded);

                			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(broadcast);
                		}
                		else
                		{
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			// STATUS tells receivers why nothing loaded, for example STALE,
                			// NOT_FOUND or ERROR_LOADING.
                			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
                			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(broadcast);
                		}
            		}
            		else
            		{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
                else
                {
            		// A missing or empty filename is reported as a load error without touching the
            		// loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist != null)
            	{
            		//
            		//	Get a local reference to the playlist id so that the app knows which playlist we're
            		//	expanding when we broadcast status messages.
            		//
                	String playlistId = currentPlaylist.id;

                	Playlist expanded = null;
                	
                	int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String	filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                	// An empty filename turns saving off whatever the flag says.
                	boolean	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	
                	// The cancel check comes before the expander is built, so a cancelled service
                	// does no expansion work.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                		return;
                	}
                	else
                	{
                		if (currentPlaylist != null)
                		{
                			Resources resources = getResources();
                			if (resources != null)
                			{
                		    	// The expander starts from the current playlist's id and title,
                		    	// and the remaining metadata is copied below, so the expanded
                		    	// playlist keeps the same identity.
                		    	playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    			if (playlistExpander != null)
                    			{
                            		String[] files = resources.getStringArray(filesResId);
                            		String[] titles = resources.getStringArray(titlesResId);
                            		String[] descriptions = resources.getStringArray(descriptionsResId);
                            		String[] trackTypes = resources.getStringArray(trackTypesResId);
                            		
                            		playlistExpander.description = currentPlaylist.description;
                            		playlistExpander.category = currentPlaylist.category;
                            		playlistExpander.author = currentPlaylist.author;
                            		playlistExpander.artworkUrl = currentPlaylist.artworkUrl;

                            		// The four resource arrays are passed in parallel; build()
                            		// turns the filled expander into a new Playlist.
                            		Playlist.PlaylistExpander expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes);                		
                                	expanded = expandedPlaylist.build();
                    			}
                			}
                		}
                	}
                	
                	// A null expander means resources were unavailable, which leaves expanded null
                	// and leads to ERROR_EXPANDING.
                	if (playlistExpander == null || !playlistExpander.isCancelled())
                	{
                            if (expanded != null)
                            {
                            	setStatus(PlaylistStatus.EXPANDED);

                           		Intent broadcast = new Intent();
                        		broadcast.setAction("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                           		// The expanded playlist replaces the current one before
                           		// PLAYLIST_EXPANDED is sent.
                           		Audio217127_PlaylistManager.setCurrentPlaylist(expanded);
                    			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           		sendBroadcast(broadcast);

                           		if (saveAfterExpanding)
                           		{
                           			// The save runs after the expanded broadcast and sets its own
                           			// SAVING, SAVED or ERROR_SAVING status.
                           			savePlaylist(expanded, filename);
	                   			}
                           	}
                            else
                            {
                            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                            	broadcastError(null, playlistId);
                            }
                    }
                    else
                    {
                      	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	 	broadcastError(null, playlistId);
                    }
                }
                else
                {
                	// There is no current playlist to expand, so a LOAD must have succeeded first.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is recorded before savePlaylist checks its inputs, so an invalid request
            	// briefly shows SAVING before ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancel requests are handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		// CANCEL must be handled here because onStartCommand runs on the main thread right
    		// away, while onHandleIntent would queue it behind the request it is meant to stop.
    		if ("com.mivorio.dev674155.app695224.Audio217127.PlaylistManager.action.CANCEL".equals(action)) {

		    	cancelled = true;

    			//
		    	//	Cancel the current processing request immediately.
		    	//
		    	if (playlistLoader != null)
		    	{
		    		// The loader is cancelled by setting its state field directly; the expander
		    		// has a cancel() method.
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (playlistExpander != null)
		    	{
		    		playlistExpander.cancel();
		    	}

    			//
		    	//	Make sure the service shuts down as quickly thereafter as possible.
		    	//
		    	stopSelf();
    		}
    	}
    	// The super call also queues the CANCEL intent, which later reaches onHandleIntent and is
    	// ignored there.
    	return super.onStartCommand(intent, flags, startId);
    }
}
