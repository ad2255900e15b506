/*
 * Runs as a background intent service that loads, expands and saves one shared playlist, handling
 * queued intents one at a time on a worker thread and reporting each outcome by broadcast. Every
 * step records its PlaylistStatus both in a volatile field and in private shared preferences, so
 * the static readStatus helpers can check progress from any context without a reference to the
 * service. A LOAD intent fills the static playlist, an EXPAND intent rebuilds it from resource
 * string arrays and can chain into a save, and a SAVE intent writes it out. A CANCEL intent is
 * handled on the main thread in onStartCommand, where it sets the cancel flags that the worker
 * thread checks after each step.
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

public class Audio217105_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across threads and instances; set by successful LOAD and EXPAND
	 * handling and by setLoadedPlaylist, and read as the input for EXPAND and SAVE.
	 */
	static private Playlist mLoadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader the worker thread last assigned; a new loader replaces it on every load and save.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset in this instance, so once true a later LOAD
	 * reports CANCELLED_LOADING and EXPAND stops before building.
	 */
	private volatile boolean mCancelled;

	public Audio217105_PlaylistManager() {
		super("Audio217105_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return mLoadedPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the load completes and its stored timestamp is within
	 * maxAgeMillis; otherwise returns null with the reason left in the status, except that a
	 * cancelled or failed load sets no status, leaving the caller's LOADING in place.
	 */
	private	Playlist	loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist	playlist	= null;

		mPlaylistLoader	= new Playlist.PlaylistLoader();

		if (mPlaylistLoader != null) {
			try {
				// Captured before loading, so age is measured from the start of this call rather
				// than after a slow read.
				long	now	= System.currentTimeMillis();
				mPlaylistLoader.load(this, fileName);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {
					long	age	= now - mPlaylistLoader.timestamp;

					// A zero or negative maxAgeMillis turns the check off; a negative age, a
					// timestamp later than now, also counts as stale. Example: maxAgeMillis
					// 86400000 and a file stamped 90000000 ms ago gives STALE and a null result.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist	= mPlaylistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because it is a subclass; this keeps a
				// missing file as NOT_FOUND, without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return	playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; other processes and the UI read progress
	 * through this rather than the instance field.
	 */
	static PlaylistStatus	readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus	readStatus	= PlaylistStatus.UNKNOWN;
		SharedPreferences	sharedPreferences	= contextWrapper.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			readStatus	= PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return	readStatus;
	}

	static void	setLoadedPlaylist(Playlist playlist) {
		mLoadedPlaylist	= playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private	void	savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set before writing so that onDestroy, seeing SAVING, leaves this save's loader
			// uncancelled.
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader	= new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader == null)
				return;
			try {
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent	internalIntent	= new Intent();
				internalIntent.setAction("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.broadcast.PLAYLIST_SAVED");
				internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
				internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(internalIntent);

				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call on another thread sees the new value once
	 * this returns.
	 */
	private	void	setStatus(PlaylistStatus status) {
		mStatus	= status;
		SharedPreferences	sharedPreferences	= getSharedPreferences("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor	editor	= sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers can tell load
	 * and save errors, which pass a filename, from expand errors, which pass an id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent	internalIntent	= new Intent();
		internalIntent.setAction("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.broadcast.ERROR");
		internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
		internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null)
			internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(internalIntent);
	}


	/**
	 * These checks read the persisted status, so they work from any context even when the service
	 * is not running; EXPANDING counts as loading and as saving as well.
	 */
	static boolean	isExpanding(ContextWrapper contextWrapper) {
		return	readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean	isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus	readStatus	= readStatus(contextWrapper);
		return	readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus	readStatus	= readStatus(contextWrapper);
		return	readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; load work is cancelled only when not saving, while
		// the expander is cancelled either way.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()))
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()))
			mPlaylistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING first; the outcome is a cancel error, PLAYLIST_NOT_LOADED
			// carrying the status (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
			// failed load), or PLAYLIST_LOADED.
			if ("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename	= intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the intent gives no maximum age.
				final long	maxAgeMs	= intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
				  Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Also checks an expander left over from an earlier EXPAND in this instance.
					if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent	internalIntent	= new Intent();
							internalIntent.setAction("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", mStatus.name());
							internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(internalIntent);
						} else {
							if (playlist != null) {
								Intent	internalIntent	= new Intent();
								internalIntent.setAction("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.broadcast.PLAYLIST_LOADED");
								internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch it through
								// getLoadedPlaylist.
								mLoadedPlaylist	= playlist;
								internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(internalIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist	= mLoadedPlaylist;
				String	playlistId	= null;
				if (playlist != null) {
					playlistId	= playlist.id;
					int filesRefId	= intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRefId	= intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRefId	= intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRefId	= intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename	= intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so savePlaylist is still
					// called and reports ERROR_SAVING.
					boolean	saveAfterExpanding	= !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!mCancelled) {
						if (playlist != null) {
							Resources resources	= getResources();
							if (resources != null) {
								String[]	fileNames;
								String[]	titles;
								String[]	descriptions;
								String[]	trackTypes;
								mPlaylistExpander	= new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (mPlaylistExpander != null) {
									fileNames	= resources.getStringArray(filesRefId);
									titles	= resources.getStringArray(titlesRefId);
									descriptions	= resources.getStringArray(descriptionsRefId);
									trackTypes	= resources.getStringArray(trackTypesRefId);
									// Carries fileTime, modified, fileSize and count over from the
									// loaded playlist to the rebuilt one.
									mPlaylistExpander.fileTime	= playlist.fileTime;
									mPlaylistExpander.modified	= playlist.modified;
									mPlaylistExpander.fileSize	= playlist.fileSize;
									mPlaylistExpander.count	= playlist.count;
									playlist	= mPlaylistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								} else
									playlist	= null;
							} else
								playlist	= null;
						} else
							playlist	= null;
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returning here keeps a cancel seen before expanding to a single error
						// broadcast.
						return;
					}
					// A cancel during expansion takes precedence over a built result, so
					// mLoadedPlaylist keeps the playlist from before expanding.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent	internalIntent	= new Intent();
							internalIntent.setAction("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so the chained
							// save and later SAVE intents write the expanded one.
							mLoadedPlaylist	= playlist;
							internalIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(internalIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.action.SAVE".equals(action)) {
				// Saves mLoadedPlaylist as it stands when this intent is reached in the queue.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(mLoadedPlaylist, intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a LOAD or
		// EXPAND already running on the worker; the CANCEL intent is still queued and does nothing
		// there.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217105.PlaylistManager.action.CANCEL".equals(action)) {
				mCancelled = true;
				if (mPlaylistLoader != null)
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (mPlaylistExpander != null)
					mPlaylistExpander.cancel();
				// Requests a stop; onDestroy then cancels loader and expander work again unless a
				// save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
