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

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio217107_PlaylistManager extends IntentService {

	// The current playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Current status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the cancel request on the main thread and read by the worker thread; volatile
	 * makes the write visible. Nothing shown clears it once set.
	 */
	private volatile boolean cancelled;

	/**
	 * Current loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Current expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio217107_PlaylistManager() {
		super("Audio217107_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a running load or expansion before the service is destroyed.
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so an in-progress save is
		// not cut off on destroy. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null)
				&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called by the system every time a client explicitly starts the service by
	 * calling startService(Intent), providing the arguments it supplied and a
	 * unique integer token representing the start request. The work is done
	 * here.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING in an ERROR broadcast, not PLAYLIST_NOT_LOADED.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// A null result carries whatever status loadPlaylist left (STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without an
						// exception), so receivers can tell the reason.
						final Intent localizedIntent = new Intent();
						localizedIntent
								.setAction("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localizedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localizedIntent.putExtra(
								"com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS",
								status.name());
						localizedIntent.putExtra(
								"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(localizedIntent);
					} else {
						if (playlist != null) {
							final Intent localizedIntent = new Intent();
							localizedIntent
									.setAction("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localizedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist. The field is static and shared by every caller.
							currentPlaylist = playlist;
							localizedIntent.putExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(localizedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				boolean saveExpandedPlaylist = false;
				final String destinationFilename;
				if (playlist != null) {
					// Each resource id defaults to 0, and Resources.getStringArray(0) throws
					// NotFoundException, so senders must supply all four ids.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					destinationFilename = intent
							.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, which passes this test. The save flag is
					// then read, and savePlaylist rejects the null name with ERROR_SAVING.
					if (!"".equals(destinationFilename)) {
						saveExpandedPlaylist = intent
								.getBooleanExtra(
										"com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;

								newPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Expander cancellation is checked before the null result, so a cancelled
					// expansion reports CANCELLED_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before the expander was created; already reported above.
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							final Intent localizedIntent = new Intent();
							localizedIntent
									.setAction("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localizedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;
							localizedIntent
									.putExtra(
											"com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);

							sendBroadcast(localizedIntent);
						}

						// Saving runs after the EXPANDED broadcast and replaces the status with
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(newPlaylist, destinationFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");

				// Saves the static current playlist. If it is null, or the filename is null or
				// empty, an ERROR_SAVING broadcast is sent instead.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	/*
	 * Handles cancel requests right away, before they reach the work queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// Cancel is handled here on the main thread so it reaches a running job; queued
			// intents wait until that job ends. The loader and expander are flagged in place for
			// the worker to see.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gets the current operation status.
	 *
	 * @param context
	 * @return The current operation {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivorio.dev674155.app695224.Audio217107.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			// Only setStatus writes this key, and always an enum name, so valueOf gets a valid
			// constant.
			rv = PlaylistStatus
					.valueOf(prefs.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}

		return rv;
	}

	/**
	 * Gets the current playlist, if any.
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the status of the current playlist expansion.
	 *
	 * @param context
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the status of the current playlist load(s).
	 *
	 * @param context
	 * @return true if loading is in progress, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Get the status of the current playlist save.
	 *
	 * @param context
	 * @return true if saving is in progress, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Helper method to broadcast process errors
	 *
	 * @param filename   if an error occurred during loading
	 * @param playlistId if an error occurred during expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent localizedIntent = new Intent();
		localizedIntent
				.setAction("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.broadcast.ERROR");
		localizedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always sent. FILENAME and PLAYLIST_ID are added only when non-null.
		localizedIntent.putExtra(
				"com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			localizedIntent
					.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			localizedIntent
					.putExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(localizedIntent);
	}

	/**
	 * Method for loading a playlist.
	 *
	 * @param filename The name of the file to load
	 * @param maxAge   The maximum number in milliseconds since the file was downloaded
	 *
	 * @return The loaded Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before load() so that a cancel or onDestroy can flag it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				loader.load(Audio217107_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long diff = (now - loader.timestamp);
					// A maxAge of zero or less turns off the age check. With the default of
					// 86400000 ms (24 h), a file saved 25 h ago gives a diff of 90000000, so it is
					// STALE and null is returned. A negative diff, from a timestamp later than
					// now, also counts as stale.
					if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to the given file.
	 *
	 * @param playlist
	 * @param savedFilename
	 */
	private void savePlaylist(Playlist playlist, String savedFilename) {
		if ((playlist == null) || (savedFilename == null)
				|| "".equals(savedFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later cancel or onDestroy acts on the save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent localizedIntent = new Intent();
				localizedIntent
						.setAction("com.mivorio.dev674155.app695224.Audio217107.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localizedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localizedIntent
						.putExtra(
								"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
								savedFilename);

				sendBroadcast(localizedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savedFilename, null);
			}
		}

	}

	/**
	 * Stores the current status in memory and in the shared preferences.
	 *
	 * @param status The updated status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = this
				.getSharedPreferences(
						"com.mivorio.dev674155.app695224.Audio217107.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the broadcast that follows, and getStatus callers see it.
				editor.commit();
			}
		}
	}
}
