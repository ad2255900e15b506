/*
 * Keeps an in-memory map of audio cache items keyed by source URI, starts FileDownloader to fetch
 * files into it, and hands the map to the AudioCacheSaver and AudioCacheLoader services to store
 * it to or read it from a named file. Results come back as broadcasts to three inner receivers
 * registered in onCreate; they update item states and re-broadcast this service's own actions. The
 * CacheLoader methods pass straight to the current map, with fallback values while it is null.
 * Switching map files goes through requestLoad: the loaded map is saved first, the new name waits
 * in pendingFileName, and the saver receiver starts that load once the save ends. onDestroy
 * unregisters the receivers, starts a save of the loaded map if one exists, then drops the map.
 */
package com.mivorio.dev674155.app695224;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Used to download and cache audio files for playback.
 * 
 * Calling startService() with an Intent Action of ACTION_DOWNLOAD allows you to 
 * download and cache files for playback without actually playing them.
 */

public class AudioCacheService extends Service implements CacheLoader {

	/**
	 * Outside observer of item status changes, called by the map's listener right after the status
	 * broadcast has been sent.
	 */
	private CacheListener listener;
	/**
	 * Starts as a fresh map, is replaced by the loaded map on a LOADED result, and is set to null
	 * in onDestroy; that is why every forwarding method checks it for null.
	 */
	private CacheLoader cache = new AudioCacheMap();

	/**
	 * Handles results from AudioCacheSaver. A result counts only if its file name matches
	 * savingFileName, so stale results for other files are ignored. Saved, cancelled and error
	 * results all clear the saving state and then start any pending load, so a switch asked for
	 * through requestLoad still goes ahead when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Save completed successfully
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(savingFileName)) {
					broadcastSaved(file);
					saving = false;
					savingFileName = "";
					// Example: with "a.dat" loaded, requestLoad("b.dat") saves "a.dat"; when the
					// SAVED result for "a.dat" arrives, this branch loads "b.dat" and clears the
					// pending name.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(savingFileName)) {
					// The error broadcast carries an empty file name, so listeners cannot tell
					// which save failed.
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheLoader and matches them against loadingFileName. A LOADED
	 * result swaps in the whole map carried by the intent. The forwarding listener that onCreate
	 * attaches is attached to that new instance too, so its status changes still reach broadcasts
	 * and the outside listener.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Load completed successfully
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(loadingFileName)) {
					// Recorded so that requestLoad can later tell whether a switch is needed and
					// onDestroy knows which file to save to.
					loadedFileName = file;
					// The extra must hold an AudioCacheMap, because the cast fails for any other
					// CacheLoader.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (file.equals(pendingFileName))
						pendingFileName = "";
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String key, CacheState status) {
							broadcastStatus(key, status);
							if (listener != null)
								listener.onStatusChanged(key, status);
						}
					});
					broadcastLoaded(file);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Cancelled and error results keep the previous map and loadedFileName, so the
				// service goes on using the map it already had.
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(loadingFileName)) {
					broadcastCancelled(file);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME); 
				if (file != null && file.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
		
	}

	/**
	 * Name of the file the current map was loaded from. It is empty until a load succeeds, and in
	 * that state requestLoad loads at once without saving first.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the load in flight. startLoading uses it to drop a duplicate start, and the loader
	 * receiver uses it to match results. onCreate sets it to empty.
	 */
	private String loadingFileName;
	private boolean loading;
	/**
	 * Name of the save in flight. startSaving uses it to drop a duplicate start, and the saver
	 * receiver uses it to match results.
	 */
	private String savingFileName;
	private boolean saving;
	
	/**
	 * onStartCommand takes no further step for ACTION_START, so sending it only makes sure the
	 * service is created.
	 */
	public static final String ACTION_START = "com.mivorio.dev674155.app695224.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev674155.app695224.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev674155.app695224.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev674155.app695224.AudioCache.action.SET_ITEM";
	
	public static final String ACTION_DELETE = "com.mivorio.dev674155.app695224.AudioCache.action.DELETE";
	
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD";
	/**
	 * The actions below are broadcast by this service for clients. All of them carry
	 * CATEGORY_DEFAULT.
	 */
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev674155.app695224.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_STATUS_CHANGED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_CANCELLED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev674155.app695224.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DELETED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.DELETED";
	public static final String ACTION_SAVED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.mivorio.dev674155.app695224.AudioCache.broadcast.LOADED";
	
	@Override
	public final String getCacheDirPath() {
		// Returns an empty string when there is no map, for example after onDestroy.
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String key, int percentage) {
		// Like the other setters, this does nothing when the map is null, so calls made after
		// onDestroy are dropped without any error.
		if (cache != null)
			cache.setProgress(key, percentage);
	}
	
	@Override
	public final void setItemProgressStatus(String key, int percentage, CacheState status) {
		if (cache != null)
			cache.setItemProgressStatus(key, percentage, status);
	}
	
	@Override
	public final void setStatus(String key, CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}
	
	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cache != null)
			cache.setFilePath(fromUri, toPath);
	}
	
	@Override
	public final void setComplete(String key, boolean complete) {
		if (cache != null)
			cache.setComplete(key, complete);
	}
	
	@Override
	public final String createFilePath(String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}
	
	/**
	 * Map file asked for through requestLoad while the previous map is being saved. Empty means no
	 * load is waiting.
	 */
	private String pendingFileName = "";
	
	/**
	 * Requires a non-empty name and a live map, and ignores a name that is already loading.
	 * loadingFileName is set before the service starts so that the result broadcast can be
	 * matched. The result arrives at AudioCacheLoaderReceiver.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (filename.equals(loadingFileName))
				return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// A direct load of the waiting file means it is no longer pending, so the saver
			// receiver will not load it a second time.
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	/**
	 * Sends the current map, cast to AudioCacheMap, as a parcelable extra together with the target
	 * file name. A repeated save of the same name is ignored until its result clears
	 * savingFileName.
	 */
	private void startSaving(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (filename.equals(savingFileName))
				return;
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * The filename must not be null. Example: if nothing is loaded, "b.dat" loads at once. If
	 * "a.dat" is loaded, "b.dat" becomes pending and "a.dat" is saved first. Asking for "a.dat"
	 * again only clears any pending name.
	 */
	public final void requestLoad(String filename) {
		if (filename.length() > 0) { 
			// need to save the previous map first
			if (loadedFileName == null || loadedFileName.length() == 0) {
				startLoading(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;
				startSaving(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}
	
	@Override
	public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() rather than null when there is no map.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public final boolean hasItem(String key) {
		return cache != null ? cache.hasItem(key) : false;
	}
	
	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}
	
	@Override
	public final CacheState getStatus(String key) {
		return cache != null ? cache.getStatus(key) :CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}
	
	@Override
	public final String getTempPath(String key) {
		return cache != null ? cache.getTempPath(key) : "";
	}
	
	/**
	 * Returns false when there is no map, the URI is empty or storage is unavailable, and true
	 * once the request is handled. If overwrite is off and the cached file still exists on disk,
	 * the item is marked READY and ALREADY_IN_CACHE is broadcast without downloading. A cached
	 * entry whose file is gone falls through to a new download.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay) {
		if (cache == null)
			return false;
		if (from == null || from.length() <= 0)
			return false;

		if (!overwrite && cache.isCached(from)) {
			String to = cache.getFilePath(from);
			File file = new File(to);
			if (file.exists()) {
				cache.setStatus(from, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, from);
				intent.putExtra(EXTRA_TO_PATH, to);
				intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		if (!CacheSettings.isStorageAvailable()) 
			return false;

		// The item is QUEUED before the downloader starts, so cancelDownload leaves it alone until
		// the DOWNLOADING broadcast arrives.
		cache.setStatus(from, CacheState.QUEUED);
		(new File(cache.getCacheDirPath())).mkdirs();
		// The new path is stored in the map first and then read back for the intent, so the map
		// and the downloader agree on the target file.
		String to = cache.createFilePath(from);
		cache.setFilePath(from, to);

		Intent intent = new Intent(this,  FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
		// Asks for an audio Accept header and marks text/html as unacceptable, so that an HTML
		// page served in place of the audio is not taken as a result.
		intent.putExtra("com.mivorio.dev674155.app695224.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev674155.app695224.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		return true;
	}

	@Override
	public IBinder onBind(Intent i) {
		// Bound clients get this instance through ServiceBinder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Turns FileDownloader broadcasts into item states and skips URIs that are not in the map.
	 * DOWNLOADING and DOWNLOADED are re-broadcast under this service's actions. DOWNLOADED also
	 * marks the item complete and passes the autoplay flag on. CANCELLED only changes the state.
	 * ERROR sets the state and sends an error broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (cache.hasItem(from)) {
						final String f = from;
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(f, CacheState.DOWNLOADING);
						broadcastDownloading(from, to);
					}
				}
			}
			if ("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (cache.hasItem(from)) {
						final String f = from;
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setComplete(f, true);
						cache.setStatus(f, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						broadcastDownloaded(from, to, autoplay);
					}
				}
			} else if ("com.mivorio.dev674155.app695224.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (cache.hasItem(from)) {
						final String f = from;
						cache.setStatus(f, CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev674155.app695224.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null && from.length() > 0) {
					if (cache.hasItem(from)) {
						final String f = from;
						cache.setStatus(f, CacheState.ERROR);
						// A non-empty message is sent through the one-argument broadcastError,
						// which puts it in EXTRA_FILE rather than EXTRA_ERROR_MESSAGE.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
							broadcastError(message);
						else
							broadcastError();
					}
				}
			}
		}

	}

	/**
	 * Makes sure a usable map exists and attaches the listener that turns every status change into
	 * a broadcast plus a call to the outside listener. Each receiver is registered only once, and
	 * the saving and loading state is reset when its receiver is registered.
	 */
	@Override
	public void onCreate() {
		// A null map or the shared EMPTY map is replaced, so later state calls write to a real
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String key, CacheState status) {
				broadcastStatus(key, status);
				if (listener != null)
					listener.onStatusChanged(key, status);
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev674155.app695224.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev674155.app695224.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, which keeps
	 * broadcasts from other apps out of it. Older versions use the plain overload, which has no
	 * such flag.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * The receivers are unregistered before the final save, so no result for that save reaches
	 * this instance. The save has to start before the map is set to null, because startSaving
	 * returns early without a map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		startSaving(loadedFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	final void broadcastStatus(String from, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum's name string, not as a serialized enum.
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, from);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends an empty EXTRA_FILE, so the broadcast marks a failure without naming a file.
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	final void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, message);
		sendBroadcast(intent);
	}

	/**
	 * The only error broadcast that keeps the file and the message in separate extras.
	 */
	final void broadcastError(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns false when there is no map, the name is empty, storage is unavailable or the item is
	 * not cached. Otherwise it returns true before the asynchronous delete finishes, and the
	 * outcome comes as a DELETED or ERROR broadcast. An empty stored path returns true and changes
	 * nothing.
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (cache != null && filename != null && filename.length() > 0 && CacheSettings.isStorageAvailable()) {
			if (!cache.isCached(filename))
				return false;
			final String filePath = cache.getFilePath(filename);
			if (filePath == null || filePath.length() <= 0)
				return true;
			final File file = new File(filePath);
			if (file.exists()) {
				new DeleteFileTask(new DeleteFileTask.Callback() {
					@Override
					public void onComplete(boolean success) {
						if (success) {
							// The entry stays in the map, marked incomplete and READY, so a later
							// download can reuse it.
							cache.setComplete(filename, false);
							cache.setStatus(filename, CacheState.READY);
							broadcastDeleted(filename, filePath);
						} else {
							// The message comes from a string resource formatted with the path
							// that could not be deleted.
							broadcastError(filename, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				// The file is already gone, so only the map state is reset and no broadcast is
				// sent.
				cache.setComplete(filename, false);
				cache.setStatus(filename, CacheState.READY);
			}
			return true;
		}
		return false;
	}
	
	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Used for cancelled saves and cancelled loads alike. The file name is the only way to tell
	 * them apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Extra keys shared with FileDownloader and with the saver and loader intents as well as this
	 * service's broadcasts. The names must match on both sides.
	 */
	public static final String EXTRA_ERROR_MESSAGE= "com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.mivorio.dev674155.app695224.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev674155.app695224.extra.FROM_URI";
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app695224.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev674155.app695224.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev674155.app695224.extra.AUTOPLAY";
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app695224.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev674155.app695224.extra.AUDIO_CACHE";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev674155.app695224.extra.OVERWRITE";
	
	/**
	 * Cancels the download (only works if status is DOWNLOADING)
	 * 
	 * @param from Pass the same URI as used for ACTION_DOWNLOAD
	 */
	public final void cancelDownload(String from) {
		if (cache == null)
			return;
		if (from == null || from.length() <= 0)
			return;
		
		// Only a DOWNLOADING item sends a cancel request to FileDownloader. A QUEUED item and
		// every other status return without any action.
		CacheState status = cache.getStatus(from);
		if (status == CacheState.QUEUED) {
			// Queued downloads are left alone
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev674155.app695224.FileDownloader.action.CANCEL", 
					null, 
					getApplicationContext(),
					FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, from);
			startService(intent);
		}
	}
	
	public static final String ACTION_ERROR = "com.mivorio.dev674155.app695224.AudioCache.broadcast.ERROR";

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the framework call onRebind, not onBind, when clients bind again
		// after all have unbound.
		return true;
	}

	/**
	 * Dispatches on the intent action. Save and load fall back to a default map file name when
	 * none is given. START_NOT_STICKY means the system does not recreate the service after killing
	 * it unless new start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START))
			;
		else if (action.equals(ACTION_SAVE_CACHE))	{
			String filePath = intent.getStringExtra(EXTRA_FILENAME);
			if (filePath == null || filePath.length() == 0)
				filePath = "com.mivorio.dev674155.app695224_cache.dat";
			startSaving(filePath);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filePath = intent.getStringExtra(EXTRA_FILENAME);
			if (filePath == null || filePath.length() == 0)
				filePath = "com.mivorio.dev674155.app695224_cache.dat";
			startLoading(filePath);
		}
		else if (action.equals(ACTION_SET_ITEM))
			;
		else if (action.equals(ACTION_DOWNLOAD))
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		else if (action.equals(ACTION_DELETE))
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		return Service.START_NOT_STICKY;
	}

}
