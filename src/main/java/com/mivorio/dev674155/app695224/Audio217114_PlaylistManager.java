package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see   Playlist.PlaylistLoader
 * @see   Playlist.PlaylistExpander
 */
public class Audio217114_PlaylistManager extends IntentService {

/* *******************************************************
 *       CONSTANTS
 ********************************************************/
	final static String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.LOAD";
	/**
	 * Each action string selects one branch of onHandleIntent. ACTION_CANCEL is acted on in
	 * onStartCommand, because queued intents only reach onHandleIntent after the current one has
	 * finished.
	 */
	final static String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.EXPAND";
	final static String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast below carries CATEGORY_DEFAULT, so receivers must filter on that category as
	 * well as on the action.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.ERROR";

	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status is persisted in this preferences file, so other components can query it through
	 * the static helpers without binding to the service.
	 */
	final static String PREFERENCES = "com.mivorio.dev674155.app695224.Audio217114.PlaylistManager";
	final static String PREF_STATUS = "STATUS";

/* *******************************************************
 *       STATIC VARIABLES
 ********************************************************/
	private static Playlist currentPlaylist;

/* *******************************************************
 *       INSTANCE VARIABLES
 ********************************************************/
	private volatile boolean cancelled;
	/**
	 * These fields are volatile because they are written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * This is the in-memory copy of the status; broadcastError and the not-loaded broadcast read
	 * it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



/* *******************************************************
 * *   Constructors.....
 ********************************************************/

/**
 * Constructor
 */
public Audio217114_PlaylistManager() {
	// IntentService uses this name for its worker thread.
	super("Audio217114_PlaylistManager");
}

/* *******************************************************
 * *   Getters & Setters.....
 ********************************************************/

/**
 * Gets the currentPlaylist.
 * @return The current Playlist (or null if not set or cleared)
 */
static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

/**
 * Loads a playlist from the file with the specified filename.
 * @param filename The name of the file containing the playlist to be loaded
 * @param max_age_ms The maximum age (milliseconds) of the file to be loaded
 * @return The loaded Playlist if successful, <i>null</i> if the file could not be found or the
 * file was found but a Playlist could not be generated from it or the file was older than
 * max_age.
 */
private Playlist loadPlaylist(String filename, long max_age_ms) {
	Playlist playlist = null;

	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null) {
		try {
			// The time is taken before loading, so the load's own duration does not count toward
			// the file's age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			// A cancelled or failed load that throws nothing leaves the status unchanged and
			// returns null.
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				long age = now - playlistLoader.timestamp;
				// A max age of zero or less means no age limit. A negative age, from a timestamp
				// in the future, counts as stale. For example, with one day (86400000 ms), a file
				// written two hours ago has age 7200000 and is fresh.
				if (max_age_ms <= 0 || age >= 0 && age <= max_age_ms) {
					playlist = playlistLoader.read(this);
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
 * Gets the playlist manager's status from the PlaylistManager shared preferences.
 * @param context The context associated with the preferences to access
 * @return The status of the playlist manager
 */
static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	// If no status has ever been stored, UNKNOWN is returned.
	if (prefs != null && prefs.contains(PREF_STATUS)) {
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	return playlistStatus;
}

/**
 * Sets the currentPlaylist.
 * @param playlist The Playlist to be associated with the current playlist
 * (or null to clear the current playlist)
 */
static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
}

/**
 * Saves the specified playlist to a file with the specified filename.
 * @param playlist The playlist to be saved
 * @param filename The filename of the file to save the playlist to
 */
private void savePlaylist(Playlist playlist, String filename) {
	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
	if (!(playlist == null || filename == null || "".equals(filename))) {
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);

				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	// broadcastError reads the status field, so setStatus must come first.
	broadcastError(filename, null);
}

/**
 * Sets the playlist manager's status and saves it to the PlaylistManager shared preferences.
 * @param playlistStatus The playlist manager's status
 */
private void setStatus(PlaylistStatus playlistStatus) {
	this.status = playlistStatus;
	SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(PREF_STATUS, playlistStatus.name());
			// commit() writes synchronously on the worker thread, so getStatus sees the new value
			// before any broadcast that follows.
			prefsEditor.commit();
		}
	}
}

/* *******************************************************
 * *   Methods.....
 ********************************************************/

/**
 * Sends the following extras with indicating an error with playlist management:<br/>
 * EXTRA_STATUS<br/>
 * EXTRA_PLAYLIST_ID (optional)<br/>
 * EXTRA_FILENAME (optional)<br/>
 * @param filename The name of the file involved in the attempted playlist management
 * @param playlistId The ID of the playlist involved in the attempted playlist management
 */
private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
		intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}

	sendBroadcast(intent);
}

/**
 * Indicates whether the playlist manager is currently busy expanding a playlist.
 * @param context The context associated with the preferences to access
 * @return <i>true</i> if the the playlist manager is currently expanding, <i>false</i> if not
 */
static boolean isExpanding(ContextWrapper context) {
	// This reads the persisted value, so it reflects the last status written, even by an earlier
	// service instance.
	return (getStatus(context) == PlaylistStatus.EXPANDING);
}

/**
 * Indicates whether the playlist manager is currently busy loading or expanding a playlist.
 * @param context The context associated with the preferences to access
 * @return <i>true</i> if the the playlist manager is currently loading or expanding, <i>false</i> if not
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

/**
 * Indicates whether the playlist manager is currently busy saving or expanding a playlist.
 * @param context The context associated with the preferences to access
 * @return <i>true</i> if the the playlist manager is currently saving or expanding, <i>false</i> if not
 */
static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}


/**
 * @see Service#onCreate()
 */
@Override
public void onCreate() {
	super.onCreate();
}

/**
 * @see Service#onDestroy()
 */
@Override
public void onDestroy() {
	// A loader that is saving is left to finish. Loading is cancelled by setting its state
	// directly.
	if (status != PlaylistStatus.SAVING) {
		if (playlistLoader!= null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
		playlistExpander.cancel();
	}

	super.onDestroy();
}

/**
 * @see IntentService#onHandleIntent(Intent)
 */
@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// The default max age is 86400000 ms, which is 24 hours.
			long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, max_age_msecs);
				// Cancellation is checked first, so a playlist loaded after a cancel is discarded
				// and currentPlaylist is left as it was.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					  || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, and before the broadcast,
						// so receivers read the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as set by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);
				}
			} else {
				// A missing or empty filename is reported as a loading error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from currentPlaylist, so a playlist must already be loaded or set.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist basePlaylist = playlist;
				// The base ID is kept for error broadcasts, because playlist is reassigned below.
				String basePlaylistId = basePlaylist.id;
				// All four resource IDs are expected. A missing extra yields 0, which is not a
				// valid resource ID, and getStringArray throws Resources.NotFoundException for it.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id =
					  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean savePlaylist = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					                                      false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					// playlist is cleared so that only an expanded result counts. If resources or
					// the expander are unavailable, the outcome is ERROR_EXPANDING.
					playlist = null;
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							  basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions =
								  resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(
								  track_types_res_id);
							// The expanded playlist inherits the base playlist's metadata.
							playlistExpander.creator = basePlaylist.creator;
							playlistExpander.info = basePlaylist.info;
							playlistExpander.annotation = basePlaylist.annotation;
							playlistExpander.image = basePlaylist.image;
							playlist = playlistExpander.expand(files, titles, descriptions,
							                              trackTypes).build();
						}
					}
				}

				// A cancel during expansion takes precedence, even if a playlist was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers see
						// the expanded one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						sendBroadcast(broadcastIntent);
					}

					// Saving runs afterwards on the same worker thread, moving the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its arguments are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
}

/**
 * Handles intents that carry an action of ACTION_CANCEL.
 * @see Service#onStartCommand(Intent, int, int)
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		// onStartCommand runs on the main thread, so a cancel can reach a load or expansion
		// already running on the worker thread.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	}
	// The cancel intent is still queued for the worker, where onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
}
}
