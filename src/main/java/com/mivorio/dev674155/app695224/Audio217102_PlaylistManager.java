/*
 * Runs playlist loading, saving and expansion as a background service that takes one intent at a
 * time and reports each outcome through broadcasts. Progress is kept in a volatile field and also
 * committed to SharedPreferences, so other components can poll it through the static status
 * readers. A loaded or expanded playlist is published in a static field that SAVE and EXPAND later
 * read, so those actions need a prior LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread: it flags the active loader or expander, and the worker thread
 * checks those flags after each step.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217102_PlaylistManager extends IntentService {
	/**
	 * Last status set by writeStatus; broadcastError and the not-loaded broadcast send it as an
	 * extra, and onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never reset, so once CANCEL arrives every later LOAD or
	 * EXPAND in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio217102_PlaylistManager() {
		super("Audio217102_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it answers the same in any
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static and unsynchronized; the worker thread writes it after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio217102_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager", 0);    
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}
	
	/**
	 * The field is updated first so broadcasts sent afterwards carry this status; commit writes
	 * synchronously, so pollers see the new value before receiving the matching broadcast.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager", 0); 
		if (prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit!=null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status as the only failure reason, so callers must call writeStatus
	 * before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			error.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID!=null) {
			error.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(error);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not abandoned midway; an expander is
		// cancelled in every case.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) {
			return;
		}
		final String action = intent.getAction();
			// Each branch returns after handling its action, so unknown actions fall through and
			// do nothing.
			if ("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.action.LOAD".equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
			// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
			long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			if (filename==null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or leaves LOADING
			// when the loader reports cancellation or failure.
			Playlist playlist = loadPlaylist(filename,maxAgeInMillis);
			if (cancelled || 
					(loader!=null && loader.isCancelled()) ||
					(expander!=null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist!=null) {
				if (playlist!=null) {
					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loaded);
				}
			} else {			
				// A null playlist covers stale, missing and failed reads alike; receivers tell
				// them apart by the status extra.
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notLoaded);
			}
			return;
		}
		if ("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.action.SAVE".equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
			// savePlaylist rejects a null current playlist or empty filename with ERROR_SAVING.
			savePlaylist(currentPlaylist,filename);
			return;
		}
		if ("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here: onStartCommand already applied the cancellation before this
			// intent was queued.
			return;
		}
		if ("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.action.EXPAND".equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			if (source==null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = source.id;
			// Each id must name a string array resource; the default 0 names none, and
			// getStringArray then throws.
			int filesResourceId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);			
			String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");		
			// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));			
			Playlist playlist = null;
			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else {
				if (source==null) {
				} else {
					Resources res = getResources();
					if (res==null) {
					} else {
						// Copies the source's id, title, timestamps and order so the expanded
						// playlist keeps the same identity.
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander==null) {
						} else {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.created = source.created;
							expander.lastPlayed = source.lastPlayed;
							expander.updated = source.updated;
							expander.order = source.order;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}	
			}
				
			// Cancellation is checked before the null result, so an expansion cancelled midway
			// reports CANCELLED_EXPANDING even if it still returned a playlist.
			if (expander!=null && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (playlist==null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			} else {
				writeStatus(PlaylistStatus.EXPANDED);
				if (playlist!=null) {
					Intent expanded = new Intent();
					expanded.setAction("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers calling getCurrentPlaylist see the
					// expanded playlist.
					currentPlaylist = playlist;
					expanded.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(expanded);
				}
				// Saving runs after the expanded broadcast, moving the status from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist,filename);
				}
			}
			return;
		}
	}

	/**
	 * Stores the new loader in the field so onDestroy and CANCEL can flag it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader==null) {
			return playlist;
		} else {
			try {
				// Captured before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				final long lastMod = loader.timestamp;
				final long currentAge = now - lastMod;
				// Example: a file stamped 25 hours ago with the default limit gives 90,000,000 >
				// 86,400,000, so the status is STALE and null is returned without reading. A
				// future timestamp gives a negative age, which also counts as stale. A limit of 0
				// or less disables the check.
				if (maxAgeInMillis>0 && (currentAge< 0 || currentAge> maxAgeInMillis)) {
					writeStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					writeStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	
	/**
	 * Replaces the loader field, so onDestroy sees this loader, and the SAVING status keeps it
	 * from being cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
			} else {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches work already running on the worker thread; the super call still queues the
		// CANCEL intent, which onHandleIntent ignores.
		if (intent!=null && "com.mivorio.dev674155.app695224.Audio217102.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
