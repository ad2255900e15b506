/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each request with a broadcast instead of a return value. LOAD reads a file and
 * rejects it when older than a maximum age. EXPAND rebuilds the current playlist from string-array
 * resources and can then save it. SAVE writes the current playlist. The loaded playlist sits in a
 * static field that callers read through getPlaylist. Each status change is stored both in a field
 * and in private SharedPreferences, so the static accessors can read it from any context. CANCEL
 * intents are caught in onStartCommand so they can interrupt work already in progress.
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

//
//  PlaylistManagerService
//
//  Loads, expands and saves the current playlist in the background.
//  Results are reported through broadcasts instead of being returned.
//

public class Audio217119_PlaylistManager
    extends IntentService
{

  //
  //  Constants
  //

  //  Set by Audio217119_PlaylistManager.LOAD intent
  private static final String EXTRA_FILENAME              = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
  /**
   * Read as a long; when the extra is absent, the LOAD handler uses 24 * 60 * 60 * 1000 =
   * 86,400,000 ms.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";

  //  Set by Audio217119_PlaylistManager.EXPAND intent
  private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
  /**
   * The four resource IDs default to 0 when absent and are passed straight to
   * Resources.getStringArray.
   */
  private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  //  Service can broadcast these (extras included)...
  private static final String EXTRA_STATUS                = "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
  /**
   * Carried by the expanded broadcast, and by error broadcasts when a playlist ID is known.
   */
  private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Preferences file and key under which setStatus stores the status enum's name for getStatus to
   * read.
   */
  private static final String      PREF_PLAYLIST_MANAGER  = "com.mivorio.dev674155.app695224.Audio217119.PlaylistManager";
  private static final String      PREF_STATUS            = "STATUS";

  //
  //  Instance variables
  //
  private static Playlist                         playlist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
  /**
   * Holds whichever loader was created last, whether by loadPlaylist or by savePlaylist, so a
   * cancel acts on the operation currently running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND handlers check it after their main
   * step.
   */
  private volatile boolean                        cancelled;

  //
  //  Constructor
  //
  public Audio217119_PlaylistManager()
  {
    // Names the worker thread that IntentService creates.
    super("Audio217119_PlaylistManager");
  }

  //
  //  Playlist and status accessors
  //
  static Playlist getPlaylist()
  {
    // Null until a load or expand succeeds or setPlaylist is called.
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The stored string is always written from
   * status.name(), so valueOf gets a valid constant name.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS))
    {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Replaces the shared playlist that a later SAVE or EXPAND request will use.
   */
  static void setPlaylist(final Playlist playlist)
  {
    Audio217119_PlaylistManager.playlist = playlist;
  }

  //
  //  Service Overrides
  //
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    //  Stop loading, unless a save is in progress
    if (status != PlaylistStatus.SAVING && loader != null && ((loader.isPending() || loader.isRunning())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    //  Stop expanding
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {

    // IntentService delivers queued intents here one by one, so only one load, expand or save runs
    // at a time.
    if (intent != null)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.action.LOAD".equals(action))
      {
        //  Set status to loading
        setStatus(PlaylistStatus.LOADING);

        //  Load the playlist
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A maxAgeMillisecs of 0 or less turns off the staleness check in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename))
        {
          // The error broadcast carries the filename only when it is non-null, so an empty name is
          // sent but a missing one is not.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          //  Check if we've been cancelled
          //  If we have then broadcast an error
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            // Cancellation is checked only after loading returns, so a cancel that arrives
            // mid-load is reported here even if a playlist was read.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }

          //  Broadcast status
          else if (playlist != null)
          {
            if (playlist != null)
            {
              final Intent pLoadedIntent = new Intent();
              pLoadedIntent.setAction("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.broadcast.PLAYLIST_LOADED");
              pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before sendBroadcast, so receivers that call
              // getPlaylist already see the new one; the status stays FRESH.
              Audio217119_PlaylistManager.playlist = playlist;
              pLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(pLoadedIntent);
            }
          }
          else
          {
            final Intent pNotLoadedIntent = new Intent();
            pNotLoadedIntent.setAction("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
            // when the loader was cancelled or failed without throwing.
            pNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            pNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(pNotLoadedIntent);
          }
        }
      }

      else if ("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.action.EXPAND".equals(action))
      {
        //  Set status to expanding
        setStatus(PlaylistStatus.EXPANDING);

        //  Extract the playlist
        Playlist playlist = null;
        // Expansion works on a snapshot of the shared playlist, so a setPlaylist during expansion
        // does not change its input.
        final Playlist existingPlaylist = Audio217119_PlaylistManager.playlist;

        //  Current playlist is required
        if (existingPlaylist != null)
        {
          final String existingPlaylistId = existingPlaylist.id;

          final int filesListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag set and a filename other than "". A null filename passes this
          // check, but savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          //  Check if we've been cancelled
          if (cancelled)
          {
            // A cancel that arrived before expansion started ends the request with no expander
            // created.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          }
          else if (existingPlaylist == null)
          {
            playlist = null;
          }
          else
          {
            //  We're going to need resources
            final Resources resources = getResources();
            if (resources != null)
            {
              //  Create an expander and expand
              expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
              if (expander == null)
              {
                playlist = null;
              }
              else
              {
                // The four arrays are passed to expand by position, one entry per track.
                final String[] fileNames = resources.getStringArray(filesListId);
                final String[] trackTitles = resources.getStringArray(titlesListId);
                final String[] trackDescriptions = resources.getStringArray(descriptionsListId);
                final String[] trackTypeIds = resources.getStringArray(trackTypesListId);

                //  Copy the playlist's details to the expander
                expander.title = existingPlaylist.title;
                expander.summary = existingPlaylist.summary;
                expander.author = existingPlaylist.author;
                expander.copyright = existingPlaylist.copyright;

                // build() produces the new Playlist, which replaces the shared one only if the
                // expander was not cancelled.
                playlist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypeIds).build();
              }
            }
            else
            {
              playlist = null;
            }
          }

          //  Check if the expander has been cancelled
          if (expander != null && expander.isCancelled())
          {
            // Uses the ID captured before expanding, so the error still names the original
            // playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }

          //  Broadcast status
          //  Unless it was cancelled or there was an error
          else if (playlist != null)
          {
            // EXPANDED is broadcast before any save. With saving on, the status then moves through
            // SAVING to SAVED or ERROR_SAVING, and a save failure sends a separate error
            // broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              final Intent pExpandedIntent = new Intent();
              pExpandedIntent.setAction("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              pExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio217119_PlaylistManager.playlist = playlist;
              pExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(pExpandedIntent);
            }

            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }
        }
        else
        {
          // With no current playlist there is no filename or ID, so the error broadcast carries
          // only the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else if ("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves the shared static playlist; savePlaylist rejects it if that playlist is null.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }

      else if ("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.action.CANCEL".equals(action))
      {
        //  Cancelling is handled in onStartCommand
      }
    }
  }

  //  Cancel requests are handled here so they take effect at once
  //  instead of waiting in the intent queue
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives. The CANCEL intent is still handed to
    // super and queued, where onHandleIntent ignores it.
    if (intent != null && "com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;

      //  Stop loading
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      // Stopping the service runs onDestroy, which also cancels any loader or expander still
      // pending.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  //
  //  Helpers
  //
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    //  Load playlist, if we can
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null)
    {
      try
      {
        //  Time of loading
        long loadMillisecs = System.currentTimeMillis();

        //  Load the file
        loader.load(this, filename);

        // A cancelled or failed load leaves result null and the status unchanged at LOADING.
        if (!loader.isCancelled() && !loader.isFailed())
        {
          //  Check if it's stale (a negative age also counts as stale)
          final long ageMillisecs = loadMillisecs - loader.timestamp;

          //  24 hours is default maximum age (ACTION_LOAD intent can override this)
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
          {
            // Example: with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms before
            // loadMillisecs, the age exceeds the limit, so the file is STALE and never read. A
            // timestamp later than loadMillisecs gives a negative age, which is also stale.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The playlist is read only after the timestamp passes the age check.
            result = loader.read(this);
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
        // Other I/O failures log a stack trace and report ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // A null playlist, or a null or empty filename, fails the save at once without touching the
    // loader field.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field with a loader built for saving lets a CANCEL reach the save.
      // onDestroy skips it while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        //  Save the playlist
        loader.save(this, filename);

        //  Broadcast status
        setStatus(PlaylistStatus.SAVED);
        final Intent pSavedIntent = new Intent();
        pSavedIntent.setAction("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.broadcast.PLAYLIST_SAVED");
        pSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pSavedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(pSavedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      // Reached only when save throws IOException, because the success path returns early.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  //
  //  Service Status Manager
  //
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev674155.app695224.Audio217119.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is sent as its enum name. filename and playlistId are added only when
    // non-null, so receivers must allow for either one missing.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    sendBroadcast(errorIntent);
  }

}
