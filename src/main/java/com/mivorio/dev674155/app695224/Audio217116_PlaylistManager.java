/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, chosen by the
 * LOAD, EXPAND and SAVE actions, while CANCEL is caught earlier in onStartCommand on the main
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can poll it through readStatus and the is… helpers without binding. Results
 * leave as broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist,
 * which outlives any single service instance. EXPAND and SAVE act on currentPlaylist, so a LOAD or
 * a setCurrentPlaylist call must come before them.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217116_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value given to setStatus, and broadcastError reads it, so setStatus must run
	 * before broadcastError for the broadcast to carry the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch loader and
	 * expander while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL in onStartCommand, then checked by LOAD after loading and by EXPAND before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is shared with callers through getCurrentPlaylist and
	 * setCurrentPlaylist, whichever service instance set it.
	 */
	private static Playlist currentPlaylist;

	public Audio217116_PlaylistManager() {
		super("Audio217116_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the read playlist only when the load was neither cancelled nor failed and its
	 * timestamp is within maxAgeMillis; otherwise it returns null, with the status telling why.
	 * For example, with a max age of 86400000 and a timestamp 1000 ms before now, age is 1000, so
	 * the result is FRESH; a timestamp two days old gives STALE and null. A maxAgeMillis of zero
	 * or less turns the age check off. A timestamp later than now gives a negative age, which
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
        
		loader = new Playlist.PlaylistLoader();
        
		if (loader != null) {
			try {
				// The time is captured before load, so age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// On a cancelled or failed load no status is set here, so it stays LOADING from
				// the caller, and null is returned.
				if (!loader.isCancelled() && ! loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.read(this);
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
		
		return result;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs an exact constant name; setStatus writes status.name(), so stored
			// values match.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an ERROR broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and persists it with commit, which writes synchronously, so readStatus in
	 * any component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The ERROR broadcast always carries the current status name; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress is not
		// flagged.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// The default max age of 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and takes precedence over any
					// playlist it produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist here means NOT_FOUND, STALE, ERROR_LOADING or a failed
						// load; the STATUS extra tells receivers which.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(i);
						} else {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers can fetch it
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(i);
							}
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				Playlist result = null;

				if (playlist != null) {
					final String id = playlist.id;
					// The four resource ids default to 0; each must name a valid string-array, or
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);					
					final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// A save happens only when the flag is set and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Cancellation is checked once before expansion starts; a cancel arriving
					// during expand is caught by expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
					        final Resources resources = getResources();
					        
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
									// Copies the source playlist's metadata onto the expander, so
									// the built result keeps it.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									result = expander.expand(files, titles, descriptions, trackTypes).build();									
								}
							}
						}
					}
					// A cancelled expander wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so a later SAVE writes the expanded version.
							currentPlaylist = result;
							i.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Reached when there is no currentPlaylist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind running work. The super call still queues the CANCEL intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217116.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancels the loader by setting its state field directly.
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
}
