package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio217113_PlaylistManager extends IntentService 
{
	// Action to load a playlist
  public static final String ACTION_LOAD =
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.action.LOAD";
  // Action to expand a playlist
  public static final String ACTION_EXPAND =
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.action.EXPAND";
  // Action to save a playlist
  public static final String ACTION_SAVE =
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.action.SAVE";
  // Broadcast action on failure
  public static final String PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR =
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.broadcast.ERROR";
  // Broadcast action on successful loading of a playlist
  public static final String PLAYLIST_LOADED_BROADCAST_ACTION=
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.broadcast.PLAYLIST_LOADED";
  // Broadcast action on loading valid playlist not completed
  public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION=
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  // Broadcast action on successful expansion of a playlist
  public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION=
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  // Broadcast action on successful saving of a playlist
  public static final String PLAYLIST_SAVED_BROADCAST_ACTION=
    "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Bundle key for file name (of the playlist to be loaded/saved)
  public static final String PLAYLIST_FILENAME_EXTRA = 
         "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
  // Bundle key for maximum fresh age of a playlist
  public static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA =
    "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
  // Bundle key for resource ID's of URL's of tracks in expander's playlist
  public static final String PLAYLIST_MANAGER_URL_RES_ID_EXTRA =
         "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
  // Bundle key for resource ID's of titles of tracks in expander's playlist
  public static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA =
         "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
  // Bundle key for resource ID's of descriptions of tracks in expander's playlist
  public static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA =
     "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  // Bundle key for resource ID's of track types of tracks in expander's playlist
  public static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA =
    "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  // Bundle key for playlist ID
  public static final String PLAYLIST_ID_EXTRA = 
         "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";
  // Bundle key for status
  public static final String PLAYLIST_MANAGER_STATUS_EXTRA = 
  "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";   
  // Bundle key for whether expanded playlist should be saved
  public static final String SAVE_PLAYLIST_AFTER_EXPANDING_EXTRA = 
  "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  
  // Action to cancel loading/expanding of a playlist
  public static final String ACTION_CANCEL =
      "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager.action.CANCEL";
  
  
  // Playlist status management
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // The current playlist
  private static Playlist currentPlaylist = null;
 
  // The playlist loader and expander
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * These fields are written on the worker thread in onHandleIntent and read or cancelled from the
   * main thread in onStartCommand and onDestroy, hence volatile. cancelled is never cleared, so
   * once set, every later LOAD or EXPAND this instance handles reports as cancelled.
   */
  private volatile boolean cancelled;
      
  /**
   * currentPlaylist is static, so it outlives a service instance. LOAD and EXPAND replace it only
   * on success.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist valPlaylist) {
    currentPlaylist = valPlaylist;
  }
  
  /**
   * The status is stored under its enum name with a synchronous commit, so readStatus sees the new
   * value as soon as this returns.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The status is also stored in shared preferences so that other components
    // can read it (see readStatus)
    SharedPreferences settings = getSharedPreferences(
        "com.mivorio.dev674155.app695224.Audio217113.PlaylistManager", MODE_PRIVATE);
    final String statusKey = "STATUS";
    if (settings != null) {
      SharedPreferences.Editor prefsEditor = settings.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(statusKey, newStatus.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus statusRet = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = 
        context.getSharedPreferences("com.mivorio.dev674155.app695224.Audio217113.PlaylistManager",
            MODE_PRIVATE);
    final String statusKey = "STATUS";
    if (settings != null) {
      String statusStr = 
        settings.contains(statusKey)? 
          settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()) 
            : PlaylistStatus.UNKNOWN.name();
      // The stored text must be the name of a PlaylistStatus constant, or valueOf throws
      // IllegalArgumentException, for example after a constant is renamed.
      statusRet = PlaylistStatus.valueOf(statusStr);
    }
    return statusRet;    
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  
  
  public Audio217113_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent.
    super("Audio217113_PlaylistManager");
  }

  @Override
  public void onCreate() 
  {
    super.onCreate();
  }
    
  @Override
  public void onDestroy() 
  {
    // If saving don't try to interfere
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) 
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) 
          && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }  
  
  /**
   * Handles the LOAD, EXPAND and SAVE actions and broadcasts the results.
   */
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // When loading a playlist, status is updated to LOADING then perhaps to 
        // STALE, FRESH, NOT_FOUND, CANCELLED_LOADING, or ERROR_LOADING
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
        // The default maximum age is 86,400,000 ms, which is 24 hours. Zero or a negative value
        // means the playlist is never stale.
        final long millisecs = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA,
            86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, millisecs);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING even though loadPlaylist returned null.
          if ((cancelled) 
              || ((playlistLoader != null) && playlistLoader.isCancelled())
              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // No playlist was loaded; report it together with the status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING when the loader reported cancellation or an error.
            broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            sendBroadcast(broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status stays FRESH as set in loadPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        // When expanding a playlist, status is updated to EXPANDING then perhaps to 
        // EXPANDED, CANCELLED_EXPANDING or ERROR_EXPANDING
        updateStatus(PlaylistStatus.EXPANDING);
        // A missing extra gives ID 0. getStringArray throws Resources.NotFoundException for an ID
        // that is not a string array, and nothing here catches it.
        final int urlsResID = intent
            .getIntExtra(PLAYLIST_MANAGER_URL_RES_ID_EXTRA, 0);
        final int titlesResID = intent
            .getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
        final int descriptionsResID = intent.getIntExtra(
            PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
        final int typesResID = intent.getIntExtra(
            PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
        final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
        // A null filename passes this test because "".equals(null) is false, so the save is
        // attempted and savePlaylist then reports ERROR_SAVING.
        final boolean saveWhenExpanded = (!"".equals(filename)) && intent.getBooleanExtra(
            SAVE_PLAYLIST_AFTER_EXPANDING_EXTRA, false);
        // Expansion works on the playlist left by the last LOAD or EXPAND. Without one, the error
        // broadcast carries neither filename nor ID.
        Playlist workingPlaylist = currentPlaylist;
        if (workingPlaylist != null) {
          Playlist newPlaylist = null;
          if (cancelled) {  // Can be cancelled even pre-expanding
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, workingPlaylist.id);
            return;
          } else if (workingPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
              if (playlistExpander != null) {
                String[] urls = res.getStringArray(urlsResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descriptions = res.getStringArray(descriptionsResID);
                String[] typeStrs =
                    res.getStringArray(typesResID);
                // Copy the defaults from the loaded playlist
                playlistExpander.defaultIcon = workingPlaylist.defaultIcon;
                playlistExpander.defaultAudioType = workingPlaylist.defaultAudioType;
                playlistExpander.defaultDescription = workingPlaylist.defaultDescription;
                playlistExpander.defaultInfo = workingPlaylist.defaultInfo;
                newPlaylist =
                    playlistExpander.expand(urls, titles,
                        descriptions, typeStrs).build();
              }
            }
          }
          // Cancellation during expand takes precedence over a null result.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, workingPlaylist.id);
          } else if (newPlaylist == null) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, workingPlaylist.id);
          } else {  // Expansion was successful
            // EXPANDED is broadcast before any save, so receivers see EXPANDED first and then
            // SAVED or ERROR_SAVING.
            updateStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent intentReturn = new Intent();
              intentReturn.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
              intentReturn.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              intentReturn.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
              sendBroadcast(intentReturn);
            }
            if (saveWhenExpanded) {
              savePlaylist(newPlaylist, filename);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // When saving a playlist, status is updated to SAVING then perhaps to 
        // SAVED or ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
        // A null current playlist or a null or empty filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // Already handled in onStartCommand
      }
    }
  }

// Load top-level playlist; it is stale when older than the given maximum age
  private Playlist loadPlaylist(String filename, long millisecs) {
    // Returns null when cancelled, on loader error, when stale, when not found, or on IOException.
    // Only the cancelled and error paths leave the status unchanged.
    Playlist newPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return null;
    }
    try {
      // The time is taken before loading, so the time spent loading does not count toward the age.
      long nowMillisecs = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      if (playlistLoader.isCancelled()) {
        return null;
      }
      if (playlistLoader.isFailed()) {
        return null;
      }
      final long lastModified = playlistLoader.timestamp;
      final long delta = nowMillisecs - lastModified;
      // With a maximum of 86,400,000, a file modified 3,600,000 ms ago is fresh and one modified
      // 90,000,000 ms ago is stale. A lastModified later than now gives a negative delta, which is
      // stale.
      if (!((millisecs <= 0)   // Never treated as stale if maxAge argument <= 0
           || ((delta >= 0) && (delta <= millisecs)))) {
        updateStatus(PlaylistStatus.STALE);
        return null;
      } else {
        newPlaylist = playlistLoader.read(this);
        updateStatus(PlaylistStatus.FRESH);
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException extends IOException, so this catch must come before the IOException
      // one.
      updateStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
    }
    return newPlaylist;
  }

 // Save top-level playlist
  private void savePlaylist(Playlist playlistToSave, String filename) {   
    if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
      updateStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, which is why onDestroy leaves it alone while SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        Intent intentReturn = new Intent();
        intentReturn.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intentReturn.addCategory(Intent.CATEGORY_DEFAULT);
        intentReturn.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        sendBroadcast(intentReturn);
        // Returning here keeps the error status and broadcast below for failures only.
        return;
     } catch (IOException e) {
       e.printStackTrace();
     }
    }    
    // Reached for a null playlist, a null or empty filename, or an IOException.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);  
  }
 
  
  /**
   * The broadcast carries the current status, so callers update it first. Filename and ID are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
    }
    sendBroadcast(broadcastIntent);
  }
  
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  // Cancel is handled here on the main thread because onHandleIntent runs intents one at a time,
  // so a queued CANCEL would run only after the current work. The intent still goes to super and
  // reaches onHandleIntent, where it does nothing.
  if ((intent != null) 
      && (ACTION_CANCEL.equals(intent.getAction()))) {
    cancelled = true;
    if (playlistLoader != null) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null) {
      playlistExpander.cancel();
    }
    // Stopping leads to onDestroy, which cancels any pending or running loader or expander again.
    stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
}


}
