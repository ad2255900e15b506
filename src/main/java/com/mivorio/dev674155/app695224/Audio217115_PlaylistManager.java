/*
 * Runs playlist load, expand and save jobs from intents, one at a time on the worker thread of an
 * IntentService, and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist and setCurrentPlaylist. Each job moves a status through setStatus, which also
 * writes it to shared preferences so that readStatus and the isX helpers can check progress from
 * any context. Results go out as broadcasts: loaded, expanded or saved on success, and not-loaded
 * or a generic error carrying the status name otherwise. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander while
 * onHandleIntent is still busy with an earlier job.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for background playlist loading,
 * expanding and saving.
 */
public class Audio217115_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * expand reads and replaces it, and save writes it to disk.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and checked after loading and around expansion.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error; only
	 * cancel and failure leave the status as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();

		try {
			if (playlistLoader != null) {
				// Taken before loading, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					p = null;
				} else {
					// check if the saved file is stale
					long ageMilliSecs = now - playlistLoader.timestamp;
					// With the default one-day limit of 86400000 ms, a file saved 90000000 ms ago
					// is stale, and a timestamp in the future gives a negative age, which is also
					// stale; a limit of 0 or less turns the check off.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						// The playlist body is read only after the timestamp passes the age check.
						p = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This handler must come before the IOException one because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
			p = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			p = null;
		}

		return p;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if nothing was
	 * ever stored; valueOf throws if the stored text is not a status name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context
				.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String status = sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(status);
			}
		}
		return currentStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio217115_PlaylistManager() {
		super("Audio217115_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save under way is not
		// stopped through it.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, so an intent with no max age gets a limit of
				// one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename fails at once, without touching storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked after loading and wins even when a playlist was
					// read, so a cancelled load is never reported as loaded.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Report cancellation if cancel was requested
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast loaded playlist
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Broadcast fail to load if no playlist found (file
							// not found,
							// error loading, stale)
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader failed without an
							// exception.
							notLoadedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Load resources from R.array or error out
				Playlist currentPlaylist = getCurrentPlaylist();
				// This local shadows the static field; the static field changes only when
				// expansion succeeds.
				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;

					// Each resource id defaults to 0 when its extra is absent.
					int trackFileNamesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent
							.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Clearing the local playlist skips expansion, and because the status is
					// already CANCELLED_EXPANDING, the later check does not broadcast a second
					// error.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						currentPlaylist = null;
					}

					if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, then expands the four resource arrays into a new playlist.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {
								String[] trackFileNames = res.getStringArray(trackFileNamesResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res
										.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.album = currentPlaylist.album;
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								currentPlaylist = playlistExpander.expand(trackFileNames, trackTitles,
										trackDescriptions, trackTypes).build();
							} else {
								currentPlaylist = null;
							}
						} else {
							currentPlaylist = null;
						}
					} else {
						currentPlaylist = null;
					}

					// Cancellation is checked first, then a null result, so a cancelled expansion
					// never reports ERROR_EXPANDING or EXPANDED.
					if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (currentPlaylist != null) {
							// Broadcast expanded playlist
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Written through the class name because the local variable hides the
							// static field.
							Audio217115_PlaylistManager.currentPlaylist = currentPlaylist;
							loadedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
									currentPlaylist.id);

							sendBroadcast(loadedIntent);
						}
						// The save runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(currentPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// Saves the static playlist; if none has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs as soon as the intent arrives, while
		// onHandleIntent would handle it only after the jobs queued before it; super still queues
		// the intent, and onHandleIntent then ignores it.
		if (intent != null
				&& "com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Any bad input or I/O failure ends in ERROR_SAVING and an error broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and leaves it alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast saved playlist
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call in another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// save status to preferences so that it can be read by readStatus
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217115.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast detailed error
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.mivorio.dev674155.app695224.Audio217115.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			statusIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(statusIntent);
	}

	/**
	 * These helpers read the stored status, so callers need only a context and no reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
