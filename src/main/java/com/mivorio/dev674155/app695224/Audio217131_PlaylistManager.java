/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The loaded or expanded result sits in a static field that other
 * classes read through getPlaylist, so it outlives the service instance. Each step records its
 * status in private shared preferences, which the static helpers read from any context, and
 * reports its outcome as a broadcast. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag work that is already running.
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

public class Audio217131_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance, mirrored to shared preferences by setStatus and sent as
	 * the STATUS extra in error and not-loaded broadcasts. It is volatile because onDestroy reads
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances and callers; it is replaced only after a successful load or
	 * expansion, or through setPlaylist.
	 */
	private static Playlist playlist = null;
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy, on the main
	 * thread, can cancel a load or expansion running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this instance; it is checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audio217131_PlaylistManager() {
		super("Audio217131_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns the playlist read from the file, or null when the load is cancelled or fails, the
	 * data is stale, or the file is missing. A zero or negative max age turns the age check off.
	 * With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before now is marked
	 * STALE and is not read, and a timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeInMilliseconds) {
		
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			
			// Taken before loading, so the time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(Audio217131_PlaylistManager.this, filename);
			
			// A cancelled or failed load sets no status here, so the status stays LOADING as set
			// by the caller.
			if ( !loader.isCancelled() && !loader.isFailed()) {
				
				final long ageInMilliseconds = now - loader.timestamp;
				
				if (maxAgeInMilliseconds > 0 && 
					(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
					
					setStatus(PlaylistStatus.STALE);
					
				} else {
					
					playlist = loader.read(Audio217131_PlaylistManager.this);
					
					setStatus(PlaylistStatus.FRESH);
				}
			}

		} catch (final FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
	
		return playlist;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes, so the status can be checked without
	 * a service instance; it returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = 
			contextWrapper.getSharedPreferences(
					"com.mivorio.dev674155.app695224.Audio217131.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains("STATUS")) {

			status = Enum.valueOf(PlaylistStatus.class, 
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setPlaylist(final Playlist inPlaylist) {
		playlist = inPlaylist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast instead. The saved
	 * flag is set only after save returns, so a failed write still reaches the error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		boolean saved = false;
		
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {

				loader.save(Audio217131_PlaylistManager.this, filename);
		
				setStatus(PlaylistStatus.SAVED);
				
				saved = true;
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
			} catch (final IOException e) {

				e.printStackTrace();
			}
		}
		
		if (!saved) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another context right afterwards sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus inStatus) {
		
		this.status = inStatus;
		
		final SharedPreferences preferences = 
			getSharedPreferences(
					"com.mivorio.dev674155.app695224.Audio217131.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", inStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Call this after setStatus, because the STATUS extra is read from the field when the intent
	 * is built. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true while expanding as well as while loading.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true while expanding as well as while saving.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * An unfinished load is marked cancelled unless a save is in progress, so that a save under
	 * way can finish. A running or pending expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {

		if (this.status != PlaylistStatus.SAVING &&
				loader != null && 
				(loader.isRunning() || 
					loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isRunning() ||
					expander.isPending())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action. CANCEL does
	 * nothing here because onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction(); 

			if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeInMilliseconds = 
					intent.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null &&
					!"".equals(filename)) {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					
					// don't broadcast results if loading playlist has been cancelled
					if (cancelled ||
						(this.loader != null &&
							this.loader.isCancelled()) ||
						(expander != null &&
							expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						if (playlist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is set before the broadcast, so receivers that call
							// getPlaylist get the new playlist.
							Audio217131_PlaylistManager.playlist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						
					} else {
	
						// Reached when loadPlaylist returned null without being cancelled, so the
						// STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// after a failed load.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					}
	
				} else {
	
					setStatus(PlaylistStatus.ERROR_LOADING);
	
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.EXPAND".equals(action)) {
	
				setStatus(PlaylistStatus.EXPANDING);
	
				// Uses the static playlist, so a LOAD or setPlaylist must come first; without one,
				// the step ends in ERROR_EXPANDING with no id.
				final Playlist unexpandedPlaylist = playlist;
				
				if (unexpandedPlaylist != null) {

					final String playlistId = unexpandedPlaylist.id;

					// All four ids must name string-array resources, because each one is passed to
					// getStringArray.
					final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off. A missing filename does not, and then
					// savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? 
							false :
							intent.getBooleanExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false));
		
					Playlist expandedPlaylist = null;
					// This catches a CANCEL received before expansion starts; a later CANCEL is
					// caught by the expander.isCancelled check after expand returns.
					if (cancelled) {
		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						broadcastError(null, unexpandedPlaylist.id);
						return;
						
					} else if (unexpandedPlaylist != null) {
						
						final Resources resources = getResources();
						if (resources != null) {
							
							// Stored in the field before expand runs, so a CANCEL that arrives
							// during expansion can reach it.
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
			
								final String[] trackTypeStrings =
										resources.getStringArray(trackTypesResId); 
			
								// Metadata is copied from the original playlist, while expand
								// builds the tracks from the four resource arrays.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.link = unexpandedPlaylist.link;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
		
					// Checked after expand returns, so a cancellation during expansion discards
					// any playlist that was built.
					if (this.expander != null &&
						this.expander.isCancelled()) {
		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						broadcastError(null, playlistId);
		
					} else if (expandedPlaylist != null) {
		
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, so receivers
							// see the expanded version.
							playlist = expandedPlaylist;

							broadcastIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// save the expanded playlist (if required)
						if (saveAfterExpanding) {
							
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, which
							// overwrites EXPANDED in the stored status.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
		
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
	
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.SAVE".equals(action)) {
	
				// Saves whatever the static playlist holds; if nothing has been loaded or
				// expanded, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
	
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the base class queues it, so a CANCEL
	 * can act while an earlier intent is still being handled. stopSelf stops the service, and
	 * onDestroy then cancels unfinished work. The CANCEL intent is still passed to the base class,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction(); 

			if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.CANCEL".equals(action)) {
				
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
