/*
 * Loads, expands and saves a playlist on the IntentService worker thread. The result is kept in a
 * static current playlist, and progress is written as a status both to SharedPreferences and into
 * broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file and rejects it if
 * too old. EXPAND builds a new playlist from the current one plus four string-array resources, and
 * may then save it. SAVE writes the current playlist. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which reaches the
 * loader or expander that is running, and other components poll progress through the static status
 * readers.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217088_PlaylistManager extends IntentService {
    
	/**
	 * Replaced on each load and save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last setStatus call; every broadcast that carries a status reads its name from
	 * here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within a service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a service instance and is shared with callers in the same process,
	 * but it is not persisted.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key exists; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager", 0);
		String name = null;
		if (sp != null && sp.contains("STATUS")) {
			name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio217088_PlaylistManager() {
		super("Audio217088_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not flagged cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Set the cancelled flag for the loader
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel the expander
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms.
				long freshnessTimeoutMillis = intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, freshnessTimeoutMillis);
					// Any of the three cancel sources yields CANCELLED_LOADING, overwriting
					// whatever status loadPlaylist set.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist without cancellation means STALE, NOT_FOUND,
						// ERROR_LOADING or a failed loader, which leaves LOADING; the status extra
						// lets receivers tell these apart.
						if (playlist == null) {
							Intent fail = new Intent();
							fail.setAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							fail.addCategory(Intent.CATEGORY_DEFAULT);
							fail.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
							fail.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(fail);
						}
						else {
							Intent load = new Intent();
							load.setAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_LOADED");
							load.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							load.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(load);
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static once so the whole expand works on one template.
				final Playlist template = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfter = false;
				if (template != null) {
					playlistId = template.id;
					// Missing extras give 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", DEFAULT_VALUE);
					titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", DEFAULT_VALUE);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DEFAULT_VALUE);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", DEFAULT_VALUE);
					filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null one passes this check, and
					// savePlaylist then ends with ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the template's extension, MIME type, strict and
							// duplicate settings, so the result keeps the same format rules.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.fileExtension = template.fileExtension;
								expander.mimeType = template.mimeType;
								expander.strict = template.strict;
								expander.allowDuplicates = template.allowDuplicates;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result so a cancelled expand is not
					// reported as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent load = new Intent();
							load.setAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							load.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							load.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(load);
						}
						if (saveAfter) {
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread right away, while onHandleIntent waits behind the
		// running job, so cancelling has to happen here to reach it.
		if (intent != null && "com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set the cancelled flag for the loader
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long freshnessTimeoutMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so age is measured from the start of the request.
				long timeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = timeStamp - loader.timestamp;
					// A zero or negative timeout turns the age check off. With a timeout of
					// 86,400,000 and a file timestamp 90,000,000 ms old, the file is STALE and
					// null is returned. A timestamp in the future, giving a negative age, is also
					// STALE.
					if (freshnessTimeoutMillis > 0 && (fileAge < 0 || fileAge > freshnessTimeoutMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saver in loader lets onDestroy see it, and the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				// Returning here skips the error path; invalid input or an IOException falls
				// through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Takes the status name from the field, so setStatus must be called first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent fail = new Intent();
		fail.setAction("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager.broadcast.ERROR");
		fail.addCategory(Intent.CATEGORY_DEFAULT);
		fail.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			fail.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			fail.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(fail);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev674155.app695224.Audio217088.PlaylistManager", 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Resource-id fallback for missing EXPAND extras.
	 */
	private final static int DEFAULT_VALUE = 0;

}
