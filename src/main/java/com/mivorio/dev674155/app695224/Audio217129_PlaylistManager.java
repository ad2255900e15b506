/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, which
 * handles queued intents one at a time in arrival order. The current playlist lives in a static
 * field shared with the rest of the package, so an EXPAND or SAVE works on whatever an earlier
 * LOAD or EXPAND left there. Each step records its progress as a status name in private shared
 * preferences, which the static helpers read back. Outcomes are reported by broadcast, while
 * CANCEL is acted on in onStartCommand so it need not wait behind the work already queued.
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

public class Audio217129_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND write it and EXPAND, SAVE
	 * and getPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, by a CANCEL intent; intents still queued on this instance then see it
	 * and report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio217129_PlaylistManager() {
		super("Audio217129_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader field is reused for saving, so while the status is SAVING a running save is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// super.onStartCommand still queues CANCEL, so it arrives here after the real work was
			// already stopped.
			if ("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			} else if ("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String sourceFile = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the cache may be at most 86400000 ms old, which is 24
				// hours.
				final long maxCacheAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				if (sourceFile == null || "".equals(sourceFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFile, null);
				} else {
					playlist = loadPlaylist(sourceFile, maxCacheAge);
					// Cancellation is checked after loading returns and wins over any result, so a
					// cancelled load reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFile, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the playlist
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so receivers can fetch it
							// through getPlaylist; the broadcast itself carries only the file
							// name.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", sourceFile);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that the playlist was not loaded, including error details
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", sourceFile);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = loadedPlaylist;
				
				Playlist playlist = null;
				String playlistId = null;
				final String playlistIdOrNull = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFile = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// A missing file name (null) passes this test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean willSave = !"".equals(saveFile)
						&& intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// A cancel that arrived before expansion started skips all resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// A fresh expander per EXPAND, kept in the field so a CANCEL or
							// onDestroy can stop it mid-expansion; the source playlist's metadata
							// is copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] typesStr = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.creator = sourcePlaylist.creator;
								expander.artwork = sourcePlaylist.artwork;
								expander.info = sourcePlaylist.info;
								playlist = (expander.expand(files, titles, descriptions, typesStr)).build();
							}
						}
					}
					
					// As with loading, cancellation takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// Broadcast the playlist
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so the status then moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (willSave) {
							savePlaylist(playlist, saveFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No source playlist was loaded, so the error broadcast carries neither file
					// name nor playlist id.
					broadcastError(null, playlistIdOrNull);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With nothing loaded, or no file name, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as soon as the intent is delivered, not after the queued
				// work, so the flag and the cancel calls reach a load or expansion already
				// running.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * getStatus from elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error status, with the file name and playlist id when known
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	private Playlist loadPlaylist(final String sourceFile, final long maxCacheAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is this moment minus the loader's timestamp; e.g. with the 86400000 ms
				// default and a timestamp 90000000 ms back, age 90000000 exceeds the limit, giving
				// STALE with nothing read. A negative age also counts as stale, and a limit of
				// zero or less turns the check off.
				final long loadTimeMillis = System.currentTimeMillis();
				loader.load(this, sourceFile);
				// A cancelled or failed load leaves the result null and the status unchanged from
				// LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long cacheAge = loadTimeMillis - loader.timestamp;
					if (maxCacheAge > 0 && (cacheAge < 0 || cacheAge > maxCacheAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any load-time loader in the shared field; onDestroy tests for SAVING so that
		// this save is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the save
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Lets other components take the playlist after a LOADED or EXPANDED broadcast, or put one in
	 * place before sending SAVE or EXPAND.
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when no service instance exists; it gives UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217129.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * LOADING and EXPANDING both mean a worker step is running against the shared playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * SAVING and EXPANDING are the states that may still write or replace the shared playlist or a
	 * saved file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
