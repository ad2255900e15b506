/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reports each
 * outcome by broadcast, and records progress as a PlaylistStatus in SharedPreferences so other
 * components can poll it through the static helpers. The loaded or expanded playlist is kept in a
 * static field shared with the rest of the package, so expand and save act on whatever a prior
 * load, expand or setCurrentPlaylist stored there. Cancel requests are caught in onStartCommand on
 * the main thread; the worker checks the shared flags and the loader or expander state after each
 * step.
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

public class Audio217108_PlaylistManager extends IntentService {
	/**
	 * Outgoing broadcast actions, all sent with CATEGORY_DEFAULT; the error and not-loaded
	 * broadcasts also carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key holding the PlaylistStatus name, written by setStatus and read by
	 * getStatus.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager";
	public static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status set, used for EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio217108_PlaylistManager() {
		super("Audio217108_PlaylistManager");
	}
	
// ===========================================================
// Methods
// ===========================================================

	static PlaylistStatus getStatus(ContextWrapper context){
		// Returns UNKNOWN when nothing is stored yet; a stored string that names no PlaylistStatus
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFERENCES_KEY_STATUS))
			currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;

		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context){
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus currentStatus = getStatus(context);
		if((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus currentStatus = getStatus(context);
		if((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}
	
	/**
	 * Reports a failure along with the current status name; the filename and playlist id extras
	 * are added only when given.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent notIntent = new Intent();
		notIntent.setAction(BROADCAST_ERROR);
		notIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			notIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			notIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(notIntent);	
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other path returns
	 * null with the status set to say why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
        Playlist newPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null){

        	try{
        		// The time is taken before loading, so the age is measured against when the
        		// request started.
        		long now = System.currentTimeMillis();       		
        		loader.load(this, filename);

        		if (!loader.isCancelled() && !loader.isFailed()) {
        			long loadTime = loader.timestamp;
        			long deltaTime = now - loadTime;
        			// A maxAge of zero or less turns the age check off. With the default
        			// 86,400,000 and a file stamped 90,000,000 ms ago, the delta exceeds the
        			// limit, so the status is STALE and nothing is read. A stamp in the future
        			// also counts as stale.
        			if ((maxAgeMilliseconds > 0) && ((deltaTime < 0L) || (deltaTime > maxAgeMilliseconds))) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				newPlaylist = loader.read(this);
        				setStatus(PlaylistStatus.FRESH);        				
        			}
        		}

        	}
        	catch(FileNotFoundException e){
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException e){
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);	
        	}
        }
        
        return newPlaylist;
	}
	
	/**
	 * A null or empty filename, or an IOException from save, ends in ERROR_SAVING and an error
	 * broadcast; success returns early to skip that path.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		if((playlist != null) && (filename != null) && (!"".equals(filename))){
			
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

// ===========================================================
// IntentService method overrides
// ===========================================================

	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader busy saving is left alone so the file write can finish; otherwise its state is
		// forced to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if( intent != null){
			String intentAction = intent.getAction();
			// IntentService queues intents and handles them one by one, so a cancel sent on to
			// onHandleIntent would only run after the current job ended; setting the flags here
			// lets the running job see it.
			if(ACTION_CANCEL.equals(intentAction)){
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
        // The intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if((filename != null) && (!"".equals(filename))){
					Playlist playlistToLoad;
					playlistToLoad = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked after loading and wins over any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistToLoad != null) {
						if (playlistToLoad != null) {
							Intent notIntent = new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistToLoad;
							notIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notIntent);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure without throwing.
						Intent notIntent = new Intent();
						notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notIntent.putExtra(EXTRA_STATUS, status.name());
						notIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notIntent);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				String playlistId = null;
				saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Resource ids of string arrays that the expander reads as parallel lists of
					// files, titles, descriptions and track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, so saving can still be asked for;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is built from the id and title of the current playlist
							// and copies its description, album, artist and artwork, so these
							// carry over to the result.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expand = expander;
								expand.description = currentPlaylist.description;
								expand.album = currentPlaylist.album;
								expand.artist = currentPlaylist.artist;
								expand.artwork = currentPlaylist.artwork;
								playlist = expand.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand or onDestroy while
					// expand ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent notIntent = new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is replaced before sending, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(notIntent);
						}
						// Saving runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist leads to ERROR_SAVING
				// and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in 'onStartCommand()'...
			}
		}
	}
}
