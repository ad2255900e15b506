/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A loaded or expanded playlist is kept in a static field
 * that other code in the package reads and replaces through getCurrentPlaylist and
 * setCurrentPlaylist. Each status change is kept in a volatile field and also committed to private
 * SharedPreferences, where readStatus and its helpers query it. Cancel requests are handled in
 * onStartCommand on the caller's thread, so they can flag the loader or expander held in fields
 * while the worker is still busy.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217118_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that setStatus writes under the key "STATUS" and readStatus
	 * reads back.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD   = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.SAVE";
	
	/**
	 * Load option; when absent it defaults to one day, and a value of zero or less accepts saved
	 * data of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS                 = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME               = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource IDs of the four string arrays used by expand; a missing extra yields 0, which is
	 * still passed to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; a null filename still lets it
	 * through, and the save that follows then fails with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT, and each carries the filename or
	 * playlist id that applies.
	 */
	public static final String BCAST_ACTION_PLAYLIST_LOADED     = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_LOADED";    
	public static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_ACTION_PLAYLIST_EXPANDED   = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ACTION_PLAYLIST_SAVED      = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ACTION_ERROR               = "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static so the playlist outlives the service instance, which is created again for later
	 * requests; expand reads it as its source.
	 */
	private static Playlist        currentPlaylist;
	private volatile	PlaylistStatus        status    = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel and never cleared within this instance, so a load or expand handled later by
	 * the same instance also reports cancellation.
	 */
	private volatile	boolean               cancelledLoading;
	/**
	 * Shared by load and save; whichever ran last is the one that onStartCommand and onDestroy can
	 * flag.
	 */
	private volatile	Playlist.PlaylistLoader loader;
	private volatile	Playlist.PlaylistExpander expander;


	public Audio217118_PlaylistManager() {
		super("Audio217118_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name matches
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} 

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// set state of any toplevel PlaylistLoader/Expander objects to stop their long process loops
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && ( loader.isPending() || loader.isRunning() )) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (expander != null) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is written first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ( (filename != null) && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist that did load is
					// dropped if a cancel arrived meanwhile.
					if (cancelledLoading || ( (loader != null) && loader.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy of the static field, so a concurrent setCurrentPlaylist cannot swap
				// the source mid-expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int    filesRawResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					int    titlesRawResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					int    descriptionsRawResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int    trackTypesRawResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					String filename             = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding  = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist newPlaylist        = null;

					// A cancel that arrived before expansion starts ends the request here, without
					// creating an expander.
					if (cancelledLoading) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files        = resources.getStringArray(filesRawResId);
								String[] titles       = resources.getStringArray(titlesRawResId);
								String[] descriptions = resources.getStringArray(descriptionsRawResId);
								String[] trackTypes   = resources.getStringArray(trackTypesRawResId);
								// The expanded playlist keeps the source's metadata; only the
								// tracks come from the resource arrays.
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.image = sourcePlaylist.image;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					// Checked before the result, as in load, so a cancelled expansion is reported
					// as cancelled even if a playlist came back.
					if ( (expander != null) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after the EXPANDED broadcast, so status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs before the intent is queued, so a cancel takes effect while onHandleIntent
				// is busy with an earlier request.
				cancelledLoading = true;
				// set state of any toplevel PlaylistLoader/Expander objects to cancel
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancellation of any pending
				// or running loader and expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the data's
				// age. Example: timestamp 1000, now 5000 gives dataAge 4000, within the one-day
				// default, so the playlist is read and marked FRESH.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// a non-positive maxAge accepts data of any age
					long dataAge = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as STALE
					// unless maxAge is zero or less.
					if ( (maxAge <= 0) || ( (dataAge >= 0) && (dataAge <= maxAge) ) ) {
						// Data is read only when fresh; a stale load returns null, and the caller
						// then sends PLAYLIST_NOT_LOADED.
						playlist = loader.read(this);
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
		return playlist;
	}


	/**
	 * Both a missing playlist or filename and an IOException end in ERROR_SAVING plus an error
	 * broadcast; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel during the save flags this save loader and
			// not the last load's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		// Status is set before broadcastError, which copies the current status into the broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Takes EXTRA_STATUS from the status field, so callers must call setStatus before this; a null
	 * filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
