/*
 * Runs playlist load, expand and save jobs as intents, handled one at a time on the IntentService
 * worker thread, and reports each outcome by broadcast while recording progress as a status name
 * in private shared preferences. A load reads a stored playlist through a loader, checks its age,
 * and on success publishes it in a static current-playlist slot. An expand builds a new playlist
 * from that slot plus four string-array resources and can then save it; a save writes the slot to
 * a file. Cancel intents act in onStartCommand on the main thread, setting volatile flags that the
 * worker checks after its long steps.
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

public class Audio217109_PlaylistManager extends IntentService
{
	/**
	 * Holds only the status key, so the static getters can read progress from any component even
	 * after this service instance is gone.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager";

	private static final String SP_KEY_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.LOAD";

	static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.Audio217109.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default for EXTRA_MAX_AGE_MILLISECS when a load intent omits it: 24 × 60 × 60 × 1000.
	 */
	private static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Static, so a loaded or expanded playlist stays reachable through getCurrentPlaylist after
	 * this service stops.
	 */
	private static Playlist currentPlaylist;

	public Audio217109_PlaylistManager()
	{
		super("Audio217109_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored; setStatus writes only enum names, so valueOf
	 * can parse what is read back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context
				.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading, and isSaving also counts it, because an expand job may end in
	 * savePlaylist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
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
		// The loader is left alone while SAVING so an in-progress write is not marked cancelled;
		// otherwise its state is set straight to CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (
				playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel takes effect while an earlier job is still
	 * running; the cancel intent is still passed to super and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TWENTY_FOUR_HOURS_IN_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns, using the service
					// flag, the loader and any expander from an earlier job.
					if (!cancelled && (playlistLoader == null ||
							!playlistLoader.isCancelled()) && (
							playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// A null playlist here means loadPlaylist stored STALE, NOT_FOUND or
							// ERROR_LOADING, and that status name travels in EXTRA_STATUS.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expanding needs a playlist already published by a load or setCurrentPlaylist;
				// without one the job ends as ERROR_EXPANDING with no id.
				Playlist current = currentPlaylist;
				if (current != null)
				{
					final String playlistName = current.id;

					// Each missing id extra becomes 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty string turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects null and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (!cancelled)
					{
						if (current != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// The expander starts from the current playlist's id and title,
								// then copies the remaining metadata before expanding the resource
								// arrays.
								playlistExpander = new Playlist.PlaylistExpander(
										current.id,
										current.title);
								if (playlistExpander != null)
								{
									final String[] mediaFiles = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(typesResId);

									final Playlist.PlaylistExpander expander = playlistExpander;
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.description = current.description;
									expander.link = current.link;
									playlist = expander
											.expand(mediaFiles, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}

					// Checked after expand returns, so a cancel that arrives mid-expansion
					// discards the result even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The EXPANDED broadcast is sent before saving, so receivers see the new
						// playlist first and a separate SAVED or ERROR broadcast follows.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in the static slot; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so the static
	 * getters see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only for FRESH data; STALE, NOT_FOUND, IO errors and a cancelled or
	 * failed loader all give null. Example: with maxAge 86400000 and a timestamp 90000000 ms
	 * before now, age exceeds maxAge and the result is STALE. A timestamp in the future gives a
	 * negative age and is also stale, while maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load so the time the load takes does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the status stored last, so callers must call setStatus before this to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Replaces playlistLoader with one wrapping the playlist, so onDestroy and cancel act on this
	 * writer. Missing input or an IOException falls through to ERROR_SAVING; only a completed save
	 * returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other components publish a playlist for a later expand or save without running a load
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
