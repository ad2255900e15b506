/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll progress through the static helpers
 * without binding to the service. The static currentPlaylist links the actions: a successful load
 * or expand replaces it, EXPAND builds on it, and SAVE writes it out. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, which marks the active loader or expander
 * cancelled; the worker checks for this once load or expand returns.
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

public class Audio217117_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Kept as a field, not a local, so onStartCommand and onDestroy can reach the loader that is
	 * running and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so the playlist outlives any single service instance; only a successful load or
	 * expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PACKAGE = "com.mivorio.dev674155.app695224.Audio217117";
	private static final String NAME = "PlaylistManager";
	public static final String AUDIO217117_BROADCAST_PLAYLIST_LOADED = PACKAGE + "." + NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String AUDIO217117_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "." + NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String AUDIO217117_BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "." + NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String AUDIO217117_BROADCAST_PLAYLIST_SAVED = PACKAGE + "." + NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String AUDIO217117_BROADCAST_ERROR = PACKAGE + "." + NAME + ".broadcast.ERROR";
	// Extras use the package name without the "Audio217117" part
	public static final String AUDIO217117_EXTRA_PREFIX = "com.mivorio.dev674155.app695224." + NAME + ".";
    private static final String AUDIO217117_ACTION_LOAD = PACKAGE + "." + NAME + ".action.LOAD";
    private static final String AUDIO217117_ACTION_EXPAND = PACKAGE + "." + NAME + ".action.EXPAND";
    private static final String AUDIO217117_ACTION_SAVE = PACKAGE + "." + NAME + ".action.SAVE";
    private static final String AUDIO217117_ACTION_CANCEL = PACKAGE + "." + NAME + ".action.CANCEL";

    public static final String AUDIO217117_EXTRA_FILENAME = AUDIO217117_EXTRA_PREFIX + "extra.FILENAME";
    private static final String AUDIO217117_EXTRA_FILES_RES_ID = AUDIO217117_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String AUDIO217117_EXTRA_TITLES_RES_ID = AUDIO217117_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String AUDIO217117_EXTRA_DESCRIPTIONS_RES_ID = AUDIO217117_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String AUDIO217117_EXTRA_TRACK_TYPES_RES_ID = AUDIO217117_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String AUDIO217117_EXTRA_SAVE_AFTER_EXPANDING = AUDIO217117_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String AUDIO217117_EXTRA_STATUS = AUDIO217117_EXTRA_PREFIX + "extra.STATUS";
	public static final String AUDIO217117_EXTRA_MAX_AGE_MILLISECS = AUDIO217117_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String AUDIO217117_EXTRA_PLAYLIST_ID = AUDIO217117_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
	/**
	 * Name of the preferences file holding the persisted status, which is stored under
	 * PREFERENCES_STATUS as the enum constant's name.
	 */
	public static final String PREFERENCES_NAME = PACKAGE + "." + NAME;
	public static final String PREFERENCES_STATUS = "STATUS";
	
	public Audio217117_PlaylistManager()
	{
		super("Audio217117_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever the playlist is stale, missing, unreadable, failed or cancelled. If
	 * the loader fails or is cancelled without an exception, status stays at the caller's LOADING.
	 * The time is taken before load so the age is measured from the request.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now, age;
		
        loader = new Playlist.PlaylistLoader();
		if (loader != null)
        {
        	try
        	{
        		now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isFailed() && !loader.isCancelled())
				{
					age = now - loader.timestamp;
					// A maxAge of zero or less turns off the freshness check. For example, with
					// maxAge 86400000 and a timestamp 3600000 ms before now, age is 3600000 and
					// the playlist is read. A negative age, meaning the timestamp lies in the
					// future, counts as STALE.
					if (maxAgeMillisecs <=0l || (age >= 0l && age <= maxAgeMillisecs))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		
        return playlist;
	}
	
	/**
	 * Reads the persisted status rather than a field, so it also works from activities and from a
	 * different service instance. valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status;
		SharedPreferences preferences;
		
		status = PlaylistStatus.UNKNOWN;
		preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING.
	 * On success the early return skips the error broadcast at the end, so an IOException is the
	 * only other path that reaches it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent intent;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				intent = new Intent();
				intent.setAction(AUDIO217117_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AUDIO217117_EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a static status query made right after this call already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences preferences;
		Editor editor;
		
		this.status = status;
		preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction(AUDIO217117_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO217117_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(AUDIO217117_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(AUDIO217117_EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Like the two helpers below, this relies only on the persisted status, which stays at its
	 * last value if the process dies mid-operation.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status;
		
		status = getStoredStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status;
		
		status = getStoredStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public void onCreate()
	{
		super.onCreate();
	}
	
	public void onDestroy()
	{
		// The loader is not cancelled while status is SAVING, so a save already in progress can
		// finish writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap within one service
	 * instance.
	 */
	protected void onHandleIntent(Intent intent)
	{
		String action, filename, playlistId;
		Playlist playlist;
		boolean saveAfterExpanding;
        Intent resIntent;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Resources res;
        long age;
		

		if (intent != null)
		{
			action = intent.getAction();
			if (AUDIO217117_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(AUDIO217117_EXTRA_FILENAME);
				// The default max age of 86400000 ms is one day; passing zero or a negative value
				// accepts a playlist of any age.
				age = intent.getLongExtra(AUDIO217117_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, age);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							resIntent = new Intent();
							resIntent.setAction(AUDIO217117_BROADCAST_PLAYLIST_LOADED);
							resIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resIntent.putExtra(AUDIO217117_EXTRA_FILENAME, filename);
							this.sendBroadcast(resIntent);
						}
						
					}
					else
					{
						// The status sent here comes from loadPlaylist and is STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without an exception.
						resIntent = new Intent();
						resIntent.setAction(AUDIO217117_BROADCAST_PLAYLIST_NOT_LOADED);
						resIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	resIntent.putExtra(AUDIO217117_EXTRA_STATUS, status.name());
				    	resIntent.putExtra(AUDIO217117_EXTRA_FILENAME, filename);
						this.sendBroadcast(resIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (AUDIO217117_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Resource ids default to 0 when the extra is absent, and getStringArray then
					// throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(AUDIO217117_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(AUDIO217117_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(AUDIO217117_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(AUDIO217117_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(AUDIO217117_EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false. In that
					// case savePlaylist later reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(AUDIO217117_EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && (res = getResources()) != null)
					{
						// The expander copies the source playlist's metadata, then builds a new
						// playlist from four parallel resource string arrays. The source playlist
						// is not changed.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							expander.title = playlist.title;
							expander.creator = playlist.creator;
							expander.description = playlist.description;
							expander.image = playlist.image;
							playlist = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					// Cancellation takes priority over the build result, so an expansion cancelled
					// midway is never published as currentPlaylist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							resIntent = new Intent();
							resIntent.setAction(AUDIO217117_BROADCAST_PLAYLIST_EXPANDED);
							resIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resIntent.putExtra(AUDIO217117_EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(resIntent);
						}
						// The save runs only after the EXPANDED broadcast has been sent, so
						// listeners learn of the expansion even if the save then fails.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (AUDIO217117_ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at the moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(AUDIO217117_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (AUDIO217117_ACTION_CANCEL.equals(action))
			{
				//Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. stopSelf leads to onDestroy. The CANCEL intent is still queued by the
	 * super call, and onHandleIntent ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		
	    if (intent != null)
	    {
	        action = intent.getAction();
	        if (AUDIO217117_ACTION_CANCEL.equals(action))
	        {
	        	cancelRequested = true;
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
	    }
		return super.onStartCommand(intent, flags, startId);
	}

}
