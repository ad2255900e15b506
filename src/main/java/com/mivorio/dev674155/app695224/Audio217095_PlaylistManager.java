/*
 * Runs queued LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field that other code reads through getCurrentPlaylist.
 * Every status change goes through setStatus, which also writes the status name to shared
 * preferences, so readStatus and the is* helpers can report progress without a reference to the
 * service. LOAD reads a stored playlist and rejects it when it is older than a maximum age. EXPAND
 * needs a current playlist, set by an earlier LOAD, EXPAND or setCurrentPlaylist, and builds a new
 * one from four string-array resources, optionally saving it afterwards; SAVE writes the current
 * playlist. Results go out as broadcasts, while a CANCEL intent is acted on in onStartCommand and
 * onDestroy stops unfinished work.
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

/**
 * An intent service that loads, expands and saves playlists.
 */
public class Audio217095_PlaylistManager extends IntentService
{
    /**
	 * The latest playlist the service has read or expanded
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced by each load or save and by each expansion; volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The status of the manager. Should only be set using the setStatus
	 * method to ensure the latest status is also written to the shared preferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND on this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio217095_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio217095_PlaylistManager");
	}

	/**
	 * Get the current "in memory" playlist.
	 *
	 * @return a Playlist or null if none has been loaded or expanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable. Each of the last three sets its own status, while a cancelled or failed loader
	 * leaves the status at LOADING. A maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					final long age = (now - playlistStore.timestamp);

					// With the default maximum of 86400000 ms and a timestamp 25 hours old, age is
					// 90000000, which is above the maximum, so the status is STALE and null is
					// returned; a timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when
	 * nothing has been stored yet. valueOf throws IllegalArgumentException if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217095.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the latest playlist used
	 *
	 * @param playlist the latest playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. Success ends as SAVED with a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		try
		{
			if (playlist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);

				playlistStore = new Playlist.PlaylistLoader(playlist);

				if (playlistStore != null)
				{
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					final Intent savedPlaylistIntent = new Intent();
					savedPlaylistIntent
							.setAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedPlaylistIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(savedPlaylistIntent);
				}
				// Skips the error path below, so that path runs only for invalid input or an
				// IOException.
				return;
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev674155.app695224.Audio217095.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status, so setStatus must be called first to tell receivers
	 * which failure happened; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			errorIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the persisted status, so it reflects the last status
	 * written even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// the playlist store is not cancelled while a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					// Only a pending or running loader is marked, so a finished loader keeps its
					// final state.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			// The expander is cancelled whatever the status, unlike the loader above.
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent
						.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename fails before any loader is created.
				if (playlistFile != null && !"".equals(playlistFile))
				{
					final Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

					// Checked after the load returns, so a cancel that arrived during loading
					// discards any playlist that was read.
					if (this.cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							// transfer to the current playlist if any
							if (loadedPlaylist != null)
							{
								final Intent loadedPlaylistIntent = new Intent();
								loadedPlaylistIntent.setAction(
										"com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								loadedPlaylistIntent.putExtra(
										"com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", playlistFile);
								sendBroadcast(loadedPlaylistIntent);
							}
						}
						else
						{
							final Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction(
									"com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds the reason loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader reported failure.
							loadFailedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS",
									status.name());
							loadFailedIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
									playlistFile);
							sendBroadcast(loadFailedIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist existingPlaylist = Audio217095_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (existingPlaylist != null)
				{
					// Kept so the error broadcasts below can name the playlist even when expansion
					// fails.
					final String defaultPlaylistName = existingPlaylist.id;
					final int filesResId = intent
							.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String playlistFile = intent
							.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");

					// Needs the flag and a filename that is not empty; a null filename passes this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(playlistFile) && intent.getBooleanExtra(
							"com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel already received stops expansion before any resources are read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
					}
					else if (existingPlaylist != null)
					{
						final Resources resources = this.getResources();

						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copying these settings keeps the expanded playlist's source
								// type, flags, sort order and version the same as the existing
								// one.
								playlistExpander.sourceType = existingPlaylist.sourceType;
								playlistExpander.flags = existingPlaylist.flags;
								playlistExpander.sortOrder = existingPlaylist.sortOrder;
								playlistExpander.version = existingPlaylist.version;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion wins over the result, so currentPlaylist is not
					// replaced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylistName);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							final Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(
									"com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							loadedPlaylistIntent.putExtra(
									"com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(loadedPlaylistIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFile);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The status check keeps the CANCELLED_EXPANDING set earlier from being
						// overwritten by an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, defaultPlaylistName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = Audio217095_PlaylistManager.getCurrentPlaylist();
				final String playlistFile = intent
						.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, playlistFile);
			}
			else if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.CANCEL".equals(action))
			{
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is still busy. stopSelf leads to onDestroy, and the CANCEL intent is
	 * still queued by super and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent,
	                          int flags,
	                          int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev674155.app695224.Audio217095.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
