/*
 * Runs playlist work in the background, one request at a time on the IntentService worker thread:
 * it loads a playlist file, builds an expanded playlist from resource string arrays, or saves the
 * current playlist. The playlist lives in a static field that load and expand replace and save
 * reads, so requests depend on the order they arrive in. Each step writes its status to shared
 * preferences, which activities read through the static status helpers. Results go out as
 * broadcasts with the default category. Cancel requests arrive in onStartCommand on the main
 * thread and stop running work through volatile fields.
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
public class Audio217130_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter below.
	 */
	private static Playlist currentPlaylist ;
	/**
	 * Volatile because onStartCommand and onDestroy cancel this loader from the main thread while
	 * the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile ;
	private volatile Playlist.PlaylistExpander playlistExpander ;
	/**
	 * Only ever set to true, in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled ;
	/**
	 * In-memory copy of the last status; setStatus also saves it, and error broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	static Playlist getCurrentPlaylist ( ) { return Audio217130_PlaylistManager.currentPlaylist ; }
	static void setCurrentPlaylist ( Playlist playlist ) { Audio217130_PlaylistManager.currentPlaylist = playlist ; }
	private static final String PM = "com.mivorio.dev674155.app695224.Audio217130.PlaylistManager" ;
	// Extras use a prefix without the audio section name
	private static final String PM_EXTRA = "com.mivorio.dev674155.app695224.PlaylistManager" ;
	/**
	 * setStatus and readStatus both use this one preferences file, so a status written by the
	 * service can be read from any activity.
	 */
	private static final String GLOBAL_PREFERENCES_NAME = PM ;
	
	// Actions
	public static final String ACTION_LOAD = PM + ".action.LOAD" ;
	public static final String ACTION_EXPAND = PM + ".action.EXPAND" ;
	public static final String ACTION_SAVE = PM + ".action.SAVE" ;
	public static final String ACTION_CANCEL = PM + ".action.CANCEL" ;

	// Broadcasts
	public static final String PLAYLIST_LOADED = PM + ".broadcast.PLAYLIST_LOADED" ;
	public static final String PLAYLIST_NOT_LOADED = PM + ".broadcast.PLAYLIST_NOT_LOADED" ;
	public static final String PLAYLIST_EXPANDED = PM + ".broadcast.PLAYLIST_EXPANDED" ;
	public static final String PLAYLIST_SAVED = PM + ".broadcast.PLAYLIST_SAVED" ;
	public static final String ERROR = PM + ".broadcast.ERROR" ;

	// Extras
	public static final String MAX_AGE_MILLISECS = PM_EXTRA + ".extra.MAX_AGE_MILLISECS" ;
	public static final String FILENAME = PM_EXTRA + ".extra.FILENAME" ;
	public static final String FILES_RES_ID = PM_EXTRA + ".extra.FILES_RES_ID" ;
	public static final String TITLES_RES_ID = PM_EXTRA + ".extra.TITLES_RES_ID" ;
	public static final String DESCRIPTIONS_RES_ID = PM_EXTRA + ".extra.DESCRIPTIONS_RES_ID" ;
	public static final String TRACK_TYPES_RES_ID = PM_EXTRA + ".extra.TRACK_TYPES_RES_ID" ;
	public static final String SAVE_AFTER_EXPANDING = PM_EXTRA + ".extra.SAVE_AFTER_EXPANDING" ;
	public static final String STATUS = PM_EXTRA + ".extra.STATUS" ;
	public static final String PLAYLIST_ID = PM_EXTRA + ".extra.PLAYLIST_ID" ;

	public Audio217130_PlaylistManager ( ) 
	{
		super ( "Audio217130_PlaylistManager" ) ;
	}
	/**
	 * Returns null when loading is cancelled or fails, or the file is stale, missing or
	 * unreadable. Only a fresh read returns a playlist. A cancelled or failed load does not change
	 * the status, so it stays LOADING. The loader is kept in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist ( String filename, long maxAgeMillis )
	{
		this.playlistFile = new Playlist.PlaylistLoader ( ) ;
		Playlist loadedList = null ;
		if ( this.playlistFile != null )
		{
			try
			{
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis ( ) ;
				this.playlistFile.load ( this, filename ) ;
				if ( this.playlistFile.isCancelled ( ) || this.playlistFile.isFailed ( ) )
				{
					// Cancelled or failed: nothing loaded
				}
				else
				{
					long millisecsSinceCreate = now - this.playlistFile.timestamp ;
					boolean isStale = false ;
					// A timestamp in the future also counts as stale. Example: with the default
					// limit of 86,400,000 and a file written 90,000,000 ms ago, the file is stale;
					// with a limit of 0 it is always accepted.
					if ( maxAgeMillis > 0 &&
					     ( millisecsSinceCreate < 0 || millisecsSinceCreate > maxAgeMillis ) )
					{
						isStale = true ;
					}
					if ( isStale )
					{
						// Stale
						this.setStatus ( PlaylistStatus.STALE ) ;
					}
					else
					{
            			// Playlist loaded
            			loadedList =
            					this.playlistFile.read ( this ) ;
						this.setStatus ( PlaylistStatus.FRESH ) ;
					}
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				this.setStatus ( PlaylistStatus.NOT_FOUND ) ;
			}
			catch ( IOException ie )
			{
				ie.printStackTrace();
				this.setStatus ( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return loadedList ;
	}
	/**
	 * Returns UNKNOWN when the service has never stored a status.
	 */
	static PlaylistStatus readStatus ( ContextWrapper activity )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences sharedPreferences = activity.getSharedPreferences ( GLOBAL_PREFERENCES_NAME, Context.MODE_PRIVATE ) ;
		if ( sharedPreferences != null && sharedPreferences.contains ( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf ( sharedPreferences.getString ( "STATUS", PlaylistStatus.UNKNOWN.name ( ) ) ) ; 
		}
		return status ;
	}
	static boolean isExpanding ( ContextWrapper activity )
	{
		return Audio217130_PlaylistManager.readStatus ( activity ) == PlaylistStatus.EXPANDING ;
	}
	/**
	 * EXPANDING counts as loading too, because expansion replaces the current playlist.
	 */
	static boolean isLoading ( ContextWrapper activity )
	{
		PlaylistStatus status = Audio217130_PlaylistManager.readStatus ( activity ) ;
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING ;
	}
	/**
	 * Loading is left out here; only saving and expanding count as busy.
	 */
	static boolean isBusy ( ContextWrapper activity )
	{
		PlaylistStatus status = Audio217130_PlaylistManager.readStatus ( activity ) ;
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING ;
	}
	/**
	 * A null playlist or a null or empty filename is an error, and so is an IOException. Either
	 * way the status becomes ERROR_SAVING and an error broadcast is sent. A successful save sets
	 * SAVED and then broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist ( Playlist playlist, String filename ) 
	{
		boolean error = false ;
		// Save playlist
		if ( playlist !=  null && filename != null && !"".equals ( filename ) )
		{
			this.setStatus ( PlaylistStatus.SAVING ) ;
			this.playlistFile = new Playlist.PlaylistLoader ( playlist ) ;
			if ( this.playlistFile != null )
			{
				try
				{
					this.playlistFile.save ( this, filename ) ;
					this.setStatus ( PlaylistStatus.SAVED ) ;
					Intent broadcast = new Intent ( ) ;
					broadcast.setAction ( PLAYLIST_SAVED ) ;
					broadcast.addCategory ( Intent.CATEGORY_DEFAULT ) ;
					broadcast.putExtra ( FILENAME, filename ) ;
					this.sendBroadcast ( broadcast ) ;
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace ( ) ;
					error = true ;
				}
			}
		}
		else
		{
			error = true ;
		}
		if ( error )
		{
			this.setStatus ( PlaylistStatus.ERROR_SAVING ) ;
			this.broadcastError ( filename, null ) ;
		}
	}
	/**
	 * commit writes synchronously, so the new status can be read as soon as this returns. It
	 * blocks the calling thread, which is the worker thread for most calls.
	 */
	private void setStatus ( PlaylistStatus newStatus )
	{
		this.status = newStatus ;
		// Save status 
		SharedPreferences sharedPreferences = this.getSharedPreferences ( GLOBAL_PREFERENCES_NAME, Context.MODE_PRIVATE ) ;
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit ( ) ;
			if ( editor != null )
			{
				editor.putString ( "STATUS", newStatus.name ( ) ) ;
				editor.commit ( ) ;
			}
		}		
	}
	/**
	 * Sends the current status name, so callers must set the failure status first. The receiver
	 * uses it to tell which step failed and why.
	 */
	private void broadcastError ( String filename, String playlistId ) 
	{
		Intent broadcast = new Intent ( ) ;
		broadcast.setAction ( ERROR ) ;
		broadcast.addCategory ( Intent.CATEGORY_DEFAULT ) ;
		broadcast.putExtra ( STATUS, this.status.name ( ) ) ;
		if ( filename != null )
		{
			broadcast.putExtra ( FILENAME, filename ) ;
		}
		if ( playlistId != null )
		{
			broadcast.putExtra ( PLAYLIST_ID, playlistId ) ;
		}
		this.sendBroadcast ( broadcast ) ;
	}
	@Override
	public void onCreate ( ) 
	{
		super.onCreate ( ) ;
		
	}

	/**
	 * A save in progress is left to finish. A pending or running loader is cancelled by setting
	 * its state directly, and the expander through its cancel method.
	 */
	@Override
	public void onDestroy ( ) 
	{
		// Clean up the loader if not saving (if saving let it finish)
		if ( this.status != PlaylistStatus.SAVING &&
			 this.playlistFile != null &&
			 ( this.playlistFile.isPending ( ) || this.playlistFile.isRunning ( ) ) )
		{
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		}
		if ( this.playlistExpander != null &&
			 ( this.playlistExpander.isPending ( ) || this.playlistExpander.isRunning ( ) ) )
		{
			this.playlistExpander.cancel ( ) ;
		}
		super.onDestroy ( ) ;
	}
	@Override
	protected void onHandleIntent ( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction ( ) 	;
			if ( ACTION_LOAD.equals ( action ) )
			{
				// Playlist loading
				this.setStatus ( PlaylistStatus.LOADING ) ;
				String filename = intent.getStringExtra ( FILENAME ) ;
				// The default age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in
				// int arithmetic before being widened to long.
				long maxAgeMillis = intent.getLongExtra ( MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000 ) ;  
				if ( filename != null && !"".equals ( filename ) )
				{
        			Playlist playlist =
        				this.loadPlaylist ( filename, maxAgeMillis ) ;
        			// The cancel flags are checked after the load because a cancel can arrive from
        			// the main thread while the load is running.
        			boolean cancel = this.cancelled ||
        							 ( this.playlistFile != null && this.playlistFile.isCancelled ( ) ) ||
        							 ( this.playlistExpander != null && this.playlistExpander.isCancelled ( ) ) ;
        			if ( !cancel )
        			{
            			if ( playlist != null )
            			{
            				if ( playlist != null )
                			{
            					Audio217130_PlaylistManager.currentPlaylist = playlist ;
            					Intent broadcast = new Intent ( ) ;
            					broadcast.setAction ( PLAYLIST_LOADED ) ;
            					broadcast.addCategory ( Intent.CATEGORY_DEFAULT ) ;
            					broadcast.putExtra ( FILENAME, filename ) ;
            					this.sendBroadcast ( broadcast ) ;
                			}
            			} 
            			else 
            			{
            				// Stale or not found
            				Intent broadcast = new Intent ( ) ;
        					// The STATUS extra tells the receiver why nothing was loaded: STALE,
        					// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
        					// failure.
        					broadcast.setAction ( PLAYLIST_NOT_LOADED ) ;
        					broadcast.addCategory ( Intent.CATEGORY_DEFAULT ) ;
        					broadcast.putExtra ( STATUS, this.status.name ( ) ) ;
        					broadcast.putExtra ( FILENAME, filename ) ;
        					this.sendBroadcast ( broadcast ) ;				
            			}
        			}
        			else
        			{
        				// Cancelled
        				this.setStatus ( PlaylistStatus.CANCELLED_LOADING ) ;
        				this.broadcastError ( filename, null ) ;
        			}
				}
				else
				{
					// No filename
					this.setStatus ( PlaylistStatus.ERROR_LOADING ) ;
					this.broadcastError ( filename, null ) ;
				}
			}
			else if ( ACTION_EXPAND.equals ( action ) )
			{
				// Playlist expanding
				this.setStatus ( PlaylistStatus.EXPANDING ) ;
				Playlist expandedPlaylist = null ;
				// Build input list
				Playlist playlist = Audio217130_PlaylistManager.currentPlaylist ;
				if ( playlist != null )
				{
					String playlistId = playlist.id ;
					int filesResourceId =
						intent.getIntExtra ( FILES_RES_ID, 0 ) ;
					int titlesResourceId =
						intent.getIntExtra ( TITLES_RES_ID, 0 ) ;
					int descriptionsResourceId =
						intent.getIntExtra ( DESCRIPTIONS_RES_ID, 0 ) ;
					int trackTypesResourceId =
						intent.getIntExtra ( TRACK_TYPES_RES_ID, 0 ) ;
					String saveFilename =
						intent.getStringExtra ( FILENAME ) ;
					// Saving happens only if the filename is not empty and the extra asks for it.
					// A null filename gets through here and then fails in savePlaylist as
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						"".equals ( saveFilename ) ?
							false :
							intent.getBooleanExtra ( SAVE_AFTER_EXPANDING, false ) ;
					// A cancel that came before expansion started ends the request without
					// touching resources.
					if ( cancelled )
					{
						// Cancelled
						this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError ( null, playlist.id ) ;
						return;
					}
					else if ( playlist != null )
					{
						Resources resources = this.getResources ( ) ;
						if ( resources != null )
						{
							this.playlistExpander =
								new Playlist.PlaylistExpander ( playlist.id, playlist.title ) ;
							if ( this.playlistExpander != null ) 
							{
								String [ ] files =
									resources.getStringArray ( filesResourceId ) ;
								String [ ] titles =
									resources.getStringArray ( titlesResourceId ) ;
								String [ ] descriptions =
									resources.getStringArray ( descriptionsResourceId ) ;
								String [ ] trackTypes =
									resources.getStringArray ( trackTypesResourceId ) ;
								this.playlistExpander.artist = playlist.artist ;
								this.playlistExpander.genre = playlist.genre ;
								this.playlistExpander.album =	playlist.album ;
								this.playlistExpander.artwork =	playlist.artwork ;
								// The expander is seeded with the current playlist's id, title,
								// artist, genre, album and artwork, then combined with the four
								// resource arrays to build the new playlist.
								expandedPlaylist =
									this.playlistExpander.expand ( files, titles, descriptions, trackTypes ).build ( ) ;
							}
						}
					}
					// A cancel wins over any result, even if expansion produced a playlist.
					if ( this.playlistExpander != null && this.playlistExpander.isCancelled ( ) )
					{
						// Cancelled
						this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError ( null, playlistId ) ;
					}
					else if ( expandedPlaylist == null )
					{
						// Error
						this.setStatus ( PlaylistStatus.ERROR_EXPANDING ) ;
						this.broadcastError ( null, playlistId ) ;
					}
					else
					{
	        			// Playlist expanded OK
	        			this.setStatus ( PlaylistStatus.EXPANDED ) ;
	            		if ( expandedPlaylist != null )
	        			{
	        				// The shared playlist is replaced before the broadcast, so receivers
	        				// calling getCurrentPlaylist get the expanded list.
	        				Audio217130_PlaylistManager.currentPlaylist = expandedPlaylist ;
	            			Intent broadcast = new Intent ( ) ;
	        				broadcast.setAction ( PLAYLIST_EXPANDED ) ;
	        				broadcast.addCategory ( Intent.CATEGORY_DEFAULT ) ;
	        				broadcast.putExtra ( PLAYLIST_ID, expandedPlaylist.id ) ;
	        				this.sendBroadcast ( broadcast ) ;
	        			}
	        			// Saving runs after the EXPANDED broadcast, so the status then moves on to
	        			// SAVING and ends as SAVED or ERROR_SAVING.
	        			if ( saveAfterExpanding )
	        			{
	        				this.savePlaylist ( expandedPlaylist, saveFilename ) ;
	        			}
					}
				}
				else
				{
					// Nothing to expand
					this.setStatus ( PlaylistStatus.ERROR_EXPANDING ) ;
					this.broadcastError ( null, null ) ;
				}
			}
			else if ( ACTION_SAVE.equals ( action ) )
			{
				// Playlist saving
				this.setStatus ( PlaylistStatus.SAVING ) ;
				final String filename = intent.getStringExtra ( FILENAME ) ;
				// Saves whatever playlist is current when this request is handled, which depends
				// on the load and expand requests handled before it.
				this.savePlaylist ( Audio217130_PlaylistManager.currentPlaylist, filename ) ;
			}
			else if ( ACTION_CANCEL.equals ( action ) )
			{
				// Handled in onStartCommand
			}
		}		
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread. The intent is still passed to super, so CANCEL is
	 * also queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			if ( ACTION_CANCEL.equals ( intent.getAction ( ) ) )
			{
				// If we need to shut down, we should cancel any
				// loading or expanding.
				this.cancelled = true ;
				if ( this.playlistFile != null )
				{
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
				if ( this.playlistExpander != null )
				{
					this.playlistExpander.cancel ( ) ;
				}
				// Stops the service even if other intents are still queued.
				this.stopSelf ( ) ;
			}
		}
		return super.onStartCommand ( intent, flags, startId ) ;
	}
}
