/*
 * Runs playlist work off the main thread. A LOAD intent reads a playlist file and keeps it only
 * when it is recent enough. An EXPAND intent builds a new playlist from the current one plus four
 * string-array resources. A SAVE intent writes the current playlist to a file. The static
 * currentPlaylist links these steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each
 * step records its status in a volatile field and in private shared preferences, and reports its
 * outcome by broadcast, while onStartCommand handles CANCEL on the main thread so it can interrupt
 * running work.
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

public class Audio217093_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into the STATUS extra, so it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every loadPlaylist and savePlaylist call; the main thread reads it to cancel a
	 * load, so it always refers to the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so later LOAD and EXPAND requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with other code through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio217093_PlaylistManager() {
		super("Audio217093_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the value setStatus persists, under the same preferences name and key, so any
	 * component can check progress without a service instance; returns UNKNOWN when nothing is
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper application) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = application.getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217093.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isLoadingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is deliberately left running so the file write is not
		// interrupted; only a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.action.LOAD".equals(action)) {
				// do loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the intent carries no
				// max-age extra; a zero or negative value disables the age check in loadPlaylist.
				long maxAgeMs = 24 * 60 * 60 * 1000;
				maxAgeMs = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// looks okay, proceed
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loading, so a CANCEL that arrives mid-load
					// discards whatever was read; an expander cancelled earlier also counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// proceed
						if (playlist == null) {
							// send not-loaded broadcast
							Intent completedIntent = new Intent();
							completedIntent.setAction(
									"com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							completedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							completedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS",
									status.name());
							completedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(completedIntent);
						} else {
							// send the completed intent
							if (playlist != null) {
								Intent completedIntent = new Intent();
								completedIntent.setAction(
										"com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.broadcast.PLAYLIST_LOADED");
								completedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								completedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(completedIntent);
							}
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist createPlaylist = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the input
				// partway through expansion.
				Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent and is passed
					// straight to getStringArray.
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
					boolean saveAfter = false;
					// Saving is only considered when the filename is not empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								"com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						// cancelled, don't even bother trying to expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources == null) {
								// error
								createPlaylist = null;
							} else {
								// The expander starts from the input's id and title, then takes
								// over its remaining metadata so the expanded playlist keeps it;
								// build turns the result of expand into the playlist.
								expander = new Playlist.PlaylistExpander(
										inputPlaylist.id,
										inputPlaylist.title);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.lastModified = inputPlaylist.lastModified;
									expander.sourceName = inputPlaylist.sourceName;
									expander.description = inputPlaylist.description;
									expander.category = inputPlaylist.category;
									createPlaylist = expander.
											expand(
													files,
													titles,
													descriptions,
													trackTypes
											).build();
								} else {
									// error
									createPlaylist = null;
								}
							}
						} else {
							// error
							createPlaylist = null;
						}
					}
					// A CANCEL can arrive while expand runs, so cancellation is checked before the
					// result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (createPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							// If saveAfter is set, savePlaylist then moves status on to SAVING and
							// then SAVED or ERROR_SAVING and sends a second broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							// success, send our expanded intent 
							if (createPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(
										"com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = createPlaylist;
								expandedIntent.putExtra(
										"com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
										createPlaylist.id);
								sendBroadcast(expandedIntent);
							}
							// save if requested
							if (saveAfter) {
								savePlaylist(createPlaylist, filename);
							}
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING instead of writing.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect even while the worker is busy with an earlier intent.
			if ("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel running tasks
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
	 * Returns a playlist only if the file loads, is not cancelled and is fresh. The clock is read
	 * before loading. For example, timestamp 2 hours back gives an age of 7,200,000, which is
	 * within 86,400,000, so the result is FRESH. A timestamp in the future gives a negative
	 * age, which is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist v_return = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read first so the time spent loading does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// With maxAgeMillis 0 or less, any age counts as fresh, including a negative
					// one.
					if ((maxAgeMillis <= 0) || 
							(ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						v_return = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return v_return;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean done = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Status is already SAVING when this loader is installed, so onDestroy will not cancel
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send a message
					Intent completedIntent = new Intent();
					completedIntent.setAction("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.broadcast.PLAYLIST_SAVED");
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(completedIntent);
					done = true;
				} catch (IOException e) {
					e.printStackTrace();
					// the error is reported below
				}
			}
		}
		// done stays false for a null playlist, a null or empty filename, or an IOException, and
		// all three end in ERROR_SAVING.
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217093.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Takes the STATUS extra from the field, so callers set the status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev674155.app695224.Audio217093.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
