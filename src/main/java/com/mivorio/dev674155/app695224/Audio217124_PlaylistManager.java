/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * by broadcast. The playlist being worked on sits in a static field shared across the process.
 * Expand replaces it with an expanded copy, and save writes whatever it holds. Every step records
 * a status both in a field and in shared preferences, so other components can poll it through the
 * static getStatus helpers. Cancel intents are caught in onStartCommand on the main thread, where
 * they set a volatile flag and cancel the active loader or expander; onHandleIntent checks these
 * once its blocking work returns.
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

public class Audio217124_PlaylistManager extends IntentService {

	/**
	 * Actions run in order by onHandleIntent; CANCEL is acted on in onStartCommand, and its queued
	 * copy is ignored later.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry EXTRA_STATUS
	 * with the status name at send time.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file and key where setStatus stores the status enum name, read back by
	 * getStatus.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Shared by every caller in the process; LOAD and EXPAND replace it, and SAVE and EXPAND read
	 * it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio217124_PlaylistManager() {
		super("Audio217124_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While a save is in progress the loader is left running, so only an active load is cancelled;
	 * the expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// Make sure existing routines are cancelled...
		if (status != PlaylistStatus.SAVING) {
			// PlaylistLoader
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// PlaylistExpander
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Allow cancel requests to come in while we're running
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can interrupt work
			// already blocking onHandleIntent; super still queues the intent, and onHandleIntent
			// then skips it.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String filename = "";
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Load file if less than max age
				final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					// A cancellation flag raised during the load wins over any result, so a
					// playlist that did load is dropped here.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxFileAge);
	
					// Was loading cancelled?
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Broadcast cancelled if necessary
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast the playlist loaded message...
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						} else {
							final Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
							loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadFailedIntent);
						}
					}
				} else {
					// We haven't been given a filename, something's gone wrong
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// First, make sure there is a current playlist to expand
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured now so the error broadcasts below can still name the
					// source playlist.
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
				
					// All four array ids must be supplied, because the default 0 names no resource
					// for getStringArray to read.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				
					Resources r;
					// Are we still running?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] expandFiles = r.getStringArray(filesResId);
								final String[] expandTitles = r.getStringArray(titlesResId);
								final String[] expandDescriptions = r.getStringArray(descriptionsResId);
								final String[] expandTrackTypes = r.getStringArray(trackTypesResId);
							
								// The expander is built from only the id and title, so the
								// remaining metadata is copied over before expand runs.
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
							
								expandedPlaylist = playlistExpander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
							}
						}
					}
					// Did something go wrong?
				
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Broadcast cancelled if necessary
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// With saveAfterExpanding the status moves from EXPANDED to SAVING to
						// SAVED or ERROR_SAVING, and both broadcasts go out.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
					
						// Now we have the expanded playlist go ahead and save it...
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field feeds the broadcast extras; commit writes synchronously, so getStatus in another
	 * component sees the new value before the matching broadcast is sent.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
		
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader reference, so a later cancel request or onDestroy acts
			// on this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
								
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (final IOException e) {
				// Falls through to the shared error path below.
				e.printStackTrace();
				// Let the following code handle it below
			}
		}
			
		// Nothing to save, no filename, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * 
	 * @param filename name of the playlist file to load
	 * @param maxFileAge number of milliseconds old file can be
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAge) {
		Playlist loadedPlaylist = null;
		// Does playlist exist and is it newer than maxFileAge
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load so the age reflects the request time. For example,
				// with maxFileAge 86400000 a timestamp 3600000 ms old passes as FRESH, and one
				// 90000000 ms old is STALE and returns null.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Do we need to load the playlist or has it been cancelled/errored?
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A negative age, from a timestamp later than now, fails the check unless the
					// limit is disabled.
					if (maxFileAge <= 0 || (age >= 0 && age <= maxFileAge)) {
						// Age check has been passed
						loadedPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
					
			} catch (final FileNotFoundException e) {
				// The playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				// The playlist file couldn't be read
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status field for EXTRA_STATUS, so the caller must set the status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
