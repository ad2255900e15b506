/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. Progress is kept in `status` and mirrored to
 * SharedPreferences by `setStatus`, so the static `read*`/`is*` helpers can query it from any
 * component without a service instance. A load or an expand stores its result in the static
 * `currentPlaylist`. An expand takes that playlist as its source and a save writes it, so a load
 * (or `setCurrentPlaylist`) must come first. A cancel is acted on in `onStartCommand` on the main
 * thread, so it can stop work that an earlier queued intent has already started.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// --------------------------------------------------------------------------------
public class Audio217121_PlaylistManager extends IntentService
{
	/**
	 * The loader and expander are written on the worker thread but cancelled from `onStartCommand`
	 * and `onDestroy` on the main thread, hence volatile. `savePlaylist` also replaces
	 * `playlistLoader`, so this field can hold either a loading or a saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel action; checked by the load and expand branches of `onHandleIntent`.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last `setStatus` value, read by `onDestroy` and copied into the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// --------------------------------------------------
	public Audio217121_PlaylistManager()
	{
		super("Audio217121_PlaylistManager");
	}

	/**
	 * Prefixes every action and broadcast name and also names the SharedPreferences file that
	 * holds the persisted status.
	 */
	public static final String Tag = "com.mivorio.dev674155.app695224.Audio217121.PlaylistManager";
	
	public static final String LoadAction = Tag + ".action.LOAD";
	public static final String SaveAction = Tag + ".action.SAVE";
	public static final String ExpandAction = Tag + ".action.EXPAND";
	public static final String CancelAction = Tag + ".action.CANCEL";
	
	public static final String PLAYLIST_LOADED = Tag + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = Tag + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = Tag + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = Tag + ".broadcast.PLAYLIST_SAVED";
	public static final String ERROR = Tag + ".broadcast.ERROR";

	public static final String FILENAME = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
	public static final String STATUS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
	/**
	 * Long extra; zero or a negative value turns off the staleness check in `loadPlaylist`.
	 */
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";	
	public static final String TITLES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String PLAYLIST_ID = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
	
	// the playlist that was loaded Or expanded
	private static Playlist currentPlaylist;
	
	// --------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// --------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// --------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Reading from preferences rather than the field lets callers outside the service see the
		// state; if no status has been stored yet, the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(Tag, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	// --------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		
		return 
			(
				(readStatus == PlaylistStatus.LOADING)
				||
				(readStatus == PlaylistStatus.EXPANDING)
			);
	}
	
	// --------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// --------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus readStatus = readStatus(context);
		
		return 
			(
				(readStatus == PlaylistStatus.SAVING)
				||
				(readStatus == PlaylistStatus.EXPANDING)
			);
	}	
	
	// --------------------------------------------------
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	// --------------------------------------------------
	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled while saving, so a save in progress during shutdown is left
		// to finish; its state is set directly rather than through a cancel call.
		if (
				(status != PlaylistStatus.SAVING) 
				&& 
				(playlistLoader != null) 
				&& 
				(
					playlistLoader.isPending()
					||
					playlistLoader.isRunning()
				)
			)
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) && 
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	// --------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread when the intent arrives, before it is queued. The cancel intent
		// is still passed on and reaches `onHandleIntent` later as a no-op.
		if ((intent != null) && 
			(CancelAction.equals(intent.getAction()))
		)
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
				
		return super.onStartCommand(intent, flags, startId);
	}
	
	// --------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (LoadAction.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// default maximum age is one day
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename)))
				{
					// Returns null when the file is stale, missing, unreadable, cancelled or
					// failed; `status` records which case, and that value goes into the not-loaded
					// broadcast.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Report a cancellation if the user cancelled, 
					// or the service is shutting down
					if (cancelled ||
						((playlistLoader != null) && 
						playlistLoader.isCancelled())
						||
						((playlistExpander != null) && 
						playlistExpander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Successfully loaded?
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							loadedIntent.putExtra(FILENAME, filename);

							sendBroadcast(loadedIntent);
						}
						else
						{
							// Broadcast that the playlist wasn't loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notLoadedIntent.putExtra(STATUS, status.name());
							notLoadedIntent.putExtra(FILENAME, filename);

							sendBroadcast(notLoadedIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ExpandAction.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The source is whatever the last load or expand left here; if it is null, the
				// expand fails with ERROR_EXPANDING and no ids.
				final Playlist srcPlaylist = currentPlaylist;
				
				Playlist dstPlaylist = null;
				
				if (srcPlaylist != null)
				{
					final String srcId = srcPlaylist.id;
					
					// The R.array.* to load files, titles, descriptions, etc. from
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(FILENAME); 
					
					// A null filename passes this test, since `"".equals(null)` is false. The save
					// is then attempted, `savePlaylist` rejects the null name, and ERROR_SAVING is
					// broadcast.
					boolean saveAfterExpanding = 
						( 
							(!"".equals(filename)) 
							&&
							(intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
						);
					
					// No point continuing with expansion, even before
					// we try and expand
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = 
								new Playlist.PlaylistExpander(
									srcPlaylist.id, 
									srcPlaylist.title
								);
							
							if (playlistExpander != null)
							{
								// The four resource ids default to 0, so the intent must carry
								// valid array ids or `getStringArray` throws
								// `Resources.NotFoundException`.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								// Copies the source's playback flags so the expanded playlist
								// keeps the same behaviour.
								playlistExpander.continuous = srcPlaylist.continuous;
								playlistExpander.shuffle = srcPlaylist.shuffle;
								playlistExpander.repeat = srcPlaylist.repeat;
								
								playlistExpander.autoPlay = srcPlaylist.autoPlay;
								
								dstPlaylist = 
									playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							// Else expanded playlist will still be null
						}
					}
						
					// We might have been cancelled, or the 
					// service might be shutting down
					if (
							(playlistExpander != null) && 
							playlistExpander.isCancelled()
						)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
					}
					else if (dstPlaylist != null)
					{
						// The status is EXPANDED before the optional save, which then moves it
						// through SAVING to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Successfully expanded?
						if (dstPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Replacing the shared playlist means a later Save action writes the
							// expanded version.
							currentPlaylist = dstPlaylist;
							
							expandedIntent.putExtra(PLAYLIST_ID, dstPlaylist.id);
		
							sendBroadcast(expandedIntent);
						}
						
						// Save the playlist after expanding, independent of whether 
						// we're broadcasting the fact that we've successfully expanded
						if (saveAfterExpanding)
						{
							savePlaylist(dstPlaylist, filename);
						}							
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SaveAction.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever `currentPlaylist` holds; if it is null or the filename is missing
				// or empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (CancelAction.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}	
	
	// --------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try 
			{
				// `now` is taken before loading, so time spent loading is not counted toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()))
				{
					// Example: with `maxAgeMillisecs` at 86400000 and a timestamp 90000000 ms
					// before `now`, `age` exceeds the limit, so the status becomes STALE and null
					// is returned. A timestamp in the future gives a negative age, which is also
					// treated as stale.
					final long age = now - playlistLoader.timestamp;
					final boolean forceExpansion = 
						( 
							(maxAgeMillisecs > 0) 
							&& 
							((age < 0) || (age > maxAgeMillisecs))
						);						
					
					if (forceExpansion)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The contents are only read when the file is fresh; a stale file returns
						// null so the caller can expand again.
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
	}
	
	// --------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (
				(playlist != null) 
				&& 
				(filename != null) 
				&& 
				(!"".equals(filename))
			)
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so the SAVING check in `onDestroy` applies to this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(FILENAME, filename);
					
					sendBroadcast(savedIntent);
					// Returning here skips the shared error path below, which every failed or
					// rejected save reaches.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		// We only get here if there was a problem
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// --------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{	
		// `commit` writes synchronously, so `readStatus` sees the new value as soon as this
		// returns.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(Tag, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// --------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		// Always carries the current status; the filename and playlist id are added only when
		// non-null.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);
	}
	
	// --------------------------------------------------
}
