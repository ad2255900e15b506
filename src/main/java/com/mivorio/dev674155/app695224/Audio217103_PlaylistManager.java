/*
 * Runs playlist jobs (load, expand, save) one at a time on the background thread of an
 * IntentService, driven by intents whose action strings select the job. Each job records its
 * progress through setStatus, which keeps the status both in a field and in SharedPreferences, so
 * other components can poll it through the static status helpers. Results leave the service as
 * broadcasts, and a loaded or expanded playlist is kept in a static field that the rest of the
 * package reads. Cancel requests are picked up in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread polls.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217103_PlaylistManager extends IntentService {

	/**
	 * Static, so the loaded or expanded playlist is shared with the rest of the package and
	 * outlives any one service instance in the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL request in onStartCommand, and checked by the LOAD and EXPAND jobs on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	public Audio217103_PlaylistManager() {
		super("Audio217103_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh enough. The clock is read before the load,
	 * so load time does not count toward the age. With maxAge 86400000 and a timestamp two days
	 * old, age is 172800000 and the status becomes STALE. A timestamp in the future also counts as
	 * stale, and a maxAge of zero or less turns off the check. If the loader is cancelled or
	 * fails, no status is set here.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last persisted. Because it only needs a ContextWrapper,
	 * callers outside the service can read it. It falls back to UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper taskManager) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = taskManager.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * In-memory copy of the last status, which broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast put into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING without touching storage.
	 * Otherwise the playlist is wrapped in a loader and written out. The loader is stored in the
	 * field, and because the status is SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", saveFilename);
					sendBroadcast(intent);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
		}
	}

	/**
	 * The status is persisted with commit(), which writes synchronously, so a getStatus call made
	 * right after this one sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes into the extras, so callers must call setStatus before this method.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * without a live service instance.
	 */
	static boolean isExpanding(ContextWrapper taskManager) {
		return getStatus(taskManager) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper taskManager) {
		PlaylistStatus status = getStatus(taskManager);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper taskManager) {
		PlaylistStatus status = getStatus(taskManager);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress load is cancelled on destroy, but a save is not, so a playlist file is
		// not left half written.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a CANCEL is discarded rather than published.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING. It is also reached when
						// the loader fails without throwing, in which case the status is still
						// LOADING.
						Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last LOAD or setCurrentPlaylist stored.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// The four resource ids name parallel string arrays: files, titles,
					// descriptions and track types.
					int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackNamesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int isTrackRadioResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(saveFilename) && 
							intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] trackNames = resources.getStringArray(trackNamesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] isTrackRadio = resources.getStringArray(isTrackRadioResId);
								// The expander copies metadata from the source playlist, so the
								// expanded playlist keeps its description, info, creator and
								// image.
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expanded = expander.expand(files, trackNames, descriptions, isTrackRadio).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the save, so a
							// later SAVE action writes the expanded version.
							setCurrentPlaylist(expanded);
							bcast.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(bcast);
						}
						if (save)
							savePlaylist(expanded, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and then overwritten by savePlaylist with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, saveFilename);
			}
			else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.CANCEL".equals(action)) {
				// Actual cancellation is dealt with by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here as soon as it arrives, so that a load
		// or expansion still running in onHandleIntent can be stopped.
		if (intent != null &&
				"com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The cancel is handled here because onHandleIntent runs queued intents one at a time,
			// so a CANCEL would otherwise wait until the running job finished. stopSelf then leads
			// to onDestroy, and the CANCEL intent itself is still queued by super, where
			// onHandleIntent ignores it.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
