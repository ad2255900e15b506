/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, records each
 * step's status in a private SharedPreferences file, and reports each outcome by broadcast.
 * onStartCommand sets the cancel flags at once on the main thread, while onHandleIntent handles
 * one queued request at a time by action. A request goes through loadPlaylist, the expander or
 * savePlaylist, then to a broadcast helper. The broadcast helpers read the status field, so
 * setStatus must run before them. Within this class the static current playlist is replaced only
 * just before a loaded or expanded broadcast, and the static readers give other components the
 * persisted status.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev674155.app695224.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app695224.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves the current playlist in the
 * background and reports the outcome by broadcast. Values from {@link Intent} extras must be
 * retrieved from within {@link #onHandleIntent(Intent)} method.
 */
public class Audio217112_PlaylistManager extends IntentService {

	/** Current playlist. Available to all activities. */
	private static Playlist currentPlaylist;

	/** Current status of playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Whether or not playlist loading/expanding has been canceled. */
	private volatile boolean cancelled;

	/** Loads playlist from file and saves it to file. */
	private volatile PlaylistLoader loader;

	/** Expands playlist from resources. */
	private volatile PlaylistExpander expander;

	/**
	 * Creates the service; the worker thread is named after the class.
	 */
	public Audio217112_PlaylistManager() {
		super("Audio217112_PlaylistManager");
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; only a pending or
		// running load is marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, so an expansion cut short reports
		// CANCELLED_EXPANDING instead of a result.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once, while onHandleIntent waits
		// behind the request in progress; the flags set here are what that request checks when its
		// load or expansion returns. The intent still goes to super and is queued, where
		// onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { loader.state = PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename is not loaded; the error broadcast then carries only
				// the status, since a null filename is not added as an extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Load runs synchronously, so cancellation is only seen after it returns, and
					// it wins over a playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status extra carries what loadPlaylist left, such as STALE or
						// NOT_FOUND, or LOADING when the loader failed without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The four resource ids default to 0, which is not a valid resource id;
					// getStringArray throws Resources.NotFoundException for it, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// Only an empty filename is rejected here; a null filename still enables
					// saving, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
					// A cancel that arrived before expansion began ends the request without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
								// The expander is kept in a field so onStartCommand and onDestroy
								// can cancel it while expand is running.
								expander = new PlaylistExpander(
										currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String filenames[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] =
										resources.getStringArray(descriptionsResId);
									String trackTypes[] =
										resources.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist so the expanded
									// playlist keeps it.
									expander.description = currentPlaylist.description;
									expander.image = currentPlaylist.image;
									expander.creator = currentPlaylist.creator;
									expander.link = currentPlaylist.link;
									playlist = expander.expand(
											filenames, titles, descriptions, trackTypes).build();
								}
						}
					}
					// Cancellation is tested first, so a partly built playlist from a cancelled
					// expander is never broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(playlist);
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast before the saved or error one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is no id to report, so the error carries
					// the status alone.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
						"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Each path ends in exactly one broadcast: the return after success skips the error tail,
	 * while a null playlist, a null or empty filename, or an IOException fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saver in the loader field, with status SAVING, is what makes onDestroy
			// leave it running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The playlist is static, so every service instance and activity in the process shares it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers need no bound service;
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217112.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. With now = 1,000,000 and timestamp = 900,000, age is
	 * 100,000, within 86,400,000, so the playlist is read and marked FRESH. A maximum of 0 or less
	 * turns the age check off, and a timestamp later than now gives a negative age, which is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time load takes is not added to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field feeds the broadcast extras, and the preference feeds readStatus; commit writes
	 * synchronously, so a reader sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217112.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction( "com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sendBroadcast so receivers that call
			// getCurrentPlaylist get the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(
				"com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			sendBroadcast(intent);
		}
	}

	/**
	 * Unlike broadcastError, the filename extra is always added here, even when null.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The status is always sent; the filename and playlist id are added only when not null, so
	 * receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.Audio217112.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

}
