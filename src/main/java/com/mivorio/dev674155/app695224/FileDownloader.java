/*
 * Downloads one URL at a time to a local file on the IntentService worker thread and reports each
 * stage through broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onHandleIntent
 * reads the request extras and calls downloadFile, which resolves the target path, holds a Wi-Fi
 * lock and streams the body through NetworkUtils with a ProgressListener. onStartCommand runs
 * before queuing, so a CANCEL action can stop the active download. The cancelled flag, currentUri
 * and listener are shared between those callers.
 */
package com.mivorio.dev674155.app695224;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy set it while the worker thread reads it in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile String currentUri;

	/**
	 * Replaced for each download, so a cancel request reaches the listener of the transfer in
	 * progress.
	 */
	ProgressListener listener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite)
	{
		if (fromUri != null && toPath != null)
		{
			WifiManager.WifiLock wifilock = null;
			File result = null;
			File target = new File(toPath);
			if (target.isDirectory())
			{
				// When toPath is a directory, the name comes from the URI; for example
				// ".../song.mp3" into "/sdcard/dl" gives "/sdcard/dl/song.mp3".
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				target = new File(target, filename);
			}

			// Returns the existing file without any network access, so onHandleIntent still
			// broadcasts DOWNLOADED for it.
			if (!overwrite && target.exists())
				return target;

			WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				if (wifilock != null)
				{
					// Not reference counted, so the single release in the finally block frees the
					// lock.
					wifilock.setReferenceCounted(false);
					try
					{
						// If acquiring fails with UnsupportedOperationException, the download goes
						// ahead without the lock.
						wifilock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				String realFilepath = target.getAbsolutePath();

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev674155.app695224.extra.TO_PATH", realFilepath);
				sendBroadcast(intent);

				listener = new ProgressListener(fromUri);
				ProgressListener progressListener = listener;
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null)
				{
					if (unacceptableTypes != null && NetworkUtils.hasUnacceptableContentType(connection, unacceptableTypes))
						throw new FileNotFoundException("Unacceptable content-type.");

					NetworkUtils.downloadToFile(connection, target, progressListener);
				}
				result = target;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
			}
			finally
			{
				// Runs on success and on failure, so the lock never outlives the download.
				if (wifilock != null && wifilock.isHeld())
					wifilock.release();
			}

			return result;
		}
		return null;
	}

	private void broadcastCancelled(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (listener != null)
		{
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Reset for each queued intent, so an earlier cancellation does not mark later downloads
		// as cancelled.
		cancelled = false;
		currentUri = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev674155.app695224.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an existing file is replaced unless the sender passes false.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev674155.app695224.extra.OVERWRITE", true);
		if (currentUri != null && toPath != null)
		{
			final File downloaded = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before the result, so a cancelled download reports CANCELLED even if a file
			// came back.
			if (cancelled)
				broadcastCancelled(currentUri);
			else if (downloaded != null)
			{
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
				String uri = currentUri;
				String absolutePath = downloaded.getAbsolutePath();
				Intent sendLocalIntent = new Intent();
				sendLocalIntent.setAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.DOWNLOADED");
				sendLocalIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendLocalIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", uri);
				sendLocalIntent.putExtra("com.mivorio.dev674155.app695224.extra.TO_PATH", absolutePath);
				sendLocalIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", autoplay);
				sendBroadcast(sendLocalIntent);
			}
		}
		else
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev674155.app695224.FileDownloader.action.CANCEL"))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.FROM_URI");
				// A null FROM_URI cancels whatever is active; an empty string never matches.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri))
				{
					cancelled = true;
					if (listener != null)
					{
						listener.cancelled = true;
					}
					broadcastCancelled(currentUri);
					// Not queued as a download too: onHandleIntent would report it as an error.
					return START_NOT_STICKY;
				}
			}
		}

		// Any other intent is queued for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements NetworkUtils.ProgressCallback
	{
		/**
		 * Sum of every addBytesRead report, sent with each progress broadcast next to
		 * progressBytes.
		 */
		private long totalBytes;
		boolean cancelled;
		private String fromUri;

		ProgressListener(String fromUri)
		{
			this.fromUri = fromUri;
		}

		@Override public final void addBytesRead(long bytes)
		{
			totalBytes += bytes;
		}

		/**
		 * Broadcasts only while not cancelled and returns the flag, so the caller learns of a
		 * cancellation on its next progress report.
		 */
		@Override public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, totalBytes);
			}
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev674155.app695224.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev674155.app695224.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}
}
