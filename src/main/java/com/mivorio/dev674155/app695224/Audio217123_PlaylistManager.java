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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio217123_PlaylistManager extends IntentService {
    /**
     * The ACTION strings pick the branch in onHandleIntent. ACTION_CANCEL is also checked in
     * onStartCommand, so it takes effect while earlier requests are still running or queued.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.action.CANCEL";

    /**
     * This has the same value as the public EXTRA_PARAM_FILENAME, so the filename extra uses one
     * key in both requests and broadcasts.
     */
    private static final String PARAM_FILENAME = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    private static final String PARAM_FILES_RES_ID = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_MAX_AGE_MILLISECS = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT and no explicit target. Receivers must
     * register for these actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =    "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =             "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_PARAM_FILENAME = 
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_STATUS =
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PARAM_PLAYLIST_ID =
        "com.mivorio.dev674155.app695224.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is stored in a private preferences file so the static helpers can read it without a
     * service instance. The value outlives each service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app695224.Audio217123.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * This copy of the status is read by broadcastError and onDestroy. It is volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset here. Every later expand or load on the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * The current playlist, if any. 
     */
    private static Playlist currentPlaylist = null;

    public Audio217123_PlaylistManager() {
        super("Audio217123_PlaylistManager");
    }
    
    /**
     * Returns the current playlist, if any.
     * @return	the current playlist, or null if none.
     */
    static Playlist getCurrentPlaylist() {
    	// This field is static, so all service instances and callers share it. It is replaced
    	// after a successful load or expand.
    	return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     * @param   playlist	the playlist.  May be null.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns true if expanding a playlist.
     * @param context   used to read the stored status.
     * @return  true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Returns true if busy loading or expanding a playlist.
     * @param context   used to read the stored status.
     * @return  true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus st = getStatus(context);
    	return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if we are saving or expanding a playlist.
     * @param context   used to read the stored status.
     * @return  true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus st = getStatus(context);
    	return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return the current status of the PlaylistManager.
     * @param context   used to read the stored status.
     * @return  the current status of the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
        // First, look for a preference that saves the value.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
                );
        if (prefs != null) {
        	if (prefs.contains(PREF_KEY_STATUS)) {
        		// The stored string must name a PlaylistStatus constant, or valueOf throws
        		// IllegalArgumentException. setStatus stores name(), so its values round-trip.
        		rslt = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return rslt;
    }
    
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
    	Playlist rslt = null;
    	// The field is replaced on every load so that onStartCommand and onDestroy can cancel the
    	// loader that is running now.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null) return null;
    	
        // Load the preset list:
        try {
        	// Capture the current (approximate) time.  We will use it later to decide 
        	// whether or not this playlist is stale.
        	long now = System.currentTimeMillis();
        	
        	// now was captured before this call, so the time spent reading the file does not count
        	// toward the age.
        	loader.load(this, filename);
            
            // On cancel or failure no status is set here, so it stays LOADING as onHandleIntent
            // left it.
            if (loader.isCancelled() || loader.isFailed()) {
                // Nothing to return if loading was cancelled or failed.
            } else {
            	// Double check that the playlist is not stale...
            	long age = now - loader.timestamp;
            	// Check to see if the date is stale
            	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            		// A maxAgeMillis of zero or less turns off the age check. Otherwise the age
            		// must lie between 0 and maxAgeMillis inclusive, so a future timestamp counts
            		// as stale. Example: with max 86,400,000 and a timestamp 25 hours old, age is
            		// 90,000,000, so the status is STALE and null is returned.
            		rslt = loader.read(this);
            		setStatus(PlaylistStatus.FRESH);
            	} else {
            		// Playlist is too old.
            		setStatus(PlaylistStatus.STALE);
            	}
            }
        } catch (FileNotFoundException fnfe) {
            // In this case, we will not load anything, but will finish
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
        	// Only other IOExceptions reach here, because FileNotFoundException is a subclass and
        	// is caught first.
        	ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return rslt;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty name fails before any loader is made. The error broadcast omits the
    	// filename only when it is null.
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	// Broadcast an error
        	broadcastError(filename, null);
        	return;
        }
        // Update the status to be saving at the start.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the save wrapper. onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) return;
        try {
        	loader.save(this, filename);
    		// SAVED is committed before the broadcast, so a receiver that calls getStatus already
    		// sees it.
    		setStatus(PlaylistStatus.SAVED);
    		
    		// Sends a broadcast that the new playlist has been saved.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch (IOException ie) {
        	ie.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Broadcast an error
        	broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so getStatus on any thread returns the new value once this
     * method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Save the value in the preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
                );
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null) {
        		ed.putString(PREF_KEY_STATUS, newStatus.name());
        		ed.commit();
        	}
        }
    }
    
    /**
     * The status extra comes from the field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the status code as an extra parameter.
        broadcast.putExtra(EXTRA_PARAM_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        // Broadcast the playlist id if we have one.
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    }
    
    @Override
    public void onDestroy() {
    	// Cancel the loader or expander, if busy.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Requests in onHandleIntent run one after another, so a cancel queued there would wait
    	// behind the work it should stop. It is acted on here, on the main thread, instead.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Cancel any pending request.
    			cancelled = true;
    			// If still loading...
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// stopSelf() with no start id stops the service even while requests are queued.
    			// onDestroy then repeats the cancellation.
    			stopSelf();
    		}
    	}
    	
    	// The intent is still queued for the worker, including ACTION_CANCEL, which onHandleIntent
    	// ignores.
    	int rslt = super.onStartCommand(intent, flags, startId);
    	
    	return rslt;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before currentPlaylist is checked, so isExpanding is briefly
                // true even for a request that fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source in
                // the middle of the expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String expandedFrom = current.id;
                    // All four ids must name string-array resources. The default 0 is not a valid
                    // resource id, and getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Saving needs the flag and a non-empty name. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist rslt = null;
                    
                    // If we have already been cancelled, then bail out of the method quickly.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, current.id);
                    	return;
                    } else if (current != null) {
                    	final Resources res = getResources();
                    	if (res != null) {
                    	 	// Do the expansion.
                    		expander = new Playlist.PlaylistExpander(current.id, current.title);
                    		if (expander != null) {
                            	String[] files = res.getStringArray(filesResId);
                            	String[] titles = res.getStringArray(titlesResId);
                            	String[] descriptions = res.getStringArray(descriptionsResId);
                            	String[] trackTypes = res.getStringArray(trackTypesResId);
                            	
                            	// Metadata from the source playlist is copied onto the expander
                            	// before expand runs.
                            	expander.description = current.description;
                            	expander.author = current.author;
                            	expander.link = current.link;
                            	expander.date = current.date;
                            	
                            	rslt = expander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                    }
                    
                    // Check if we have been cancelled. 
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, expandedFrom);
                    } else if (rslt != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        if (rslt != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the expanded list.
                            currentPlaylist = rslt;
                            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, rslt.id);
                            sendBroadcast(broadcast);
                        }
                		// Save after expanding?
                		if (save) {
                			// The status then moves from EXPANDED to SAVING, and ends as SAVED or
                			// ERROR_SAVING.
                			savePlaylist(rslt, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, expandedFrom);
                	}
                } else {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // The default age limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                
                // If we cannot get a filename, then report an error.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	// Load it now.
                	final Playlist rslt = loadFromFile(filename, maxAgeMillis);
                    
                	// Cancelled?
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
                		// If this was a success, then have the UI thread update itself.
                		if (rslt != null) { 
		                    if (rslt != null) {
		                        final Intent broadcast = new Intent();
		                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Set before sending, so receivers already see the new playlist.
	                            currentPlaylist = rslt;
		                        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		                        sendBroadcast(broadcast);
		                    }
                		} else {
		                    // Otherwise, we must have had an error...
		                    final Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The status tells why nothing loaded: STALE, NOT_FOUND,
		                    // ERROR_LOADING, or LOADING if the loader failed without an exception.
		                    broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		                    sendBroadcast(broadcast);
                		}
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

}
