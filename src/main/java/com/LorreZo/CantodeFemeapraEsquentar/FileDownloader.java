/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage as a local broadcast carrying the request's own extras. onHandleIntent reads the
 * request, downloadFile holds a Wi-Fi lock while Downloader writes the file, and ProgressReporter
 * relays progress. onStartCommand runs on the main thread before a request is queued, so a CANCEL
 * intent can flip the shared cancelled flags while a download is in progress. sourceUri and
 * timestamp record the current request so a cancel can be matched against it.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous file download requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set for each download and read from onStartCommand and onDestroy on the main thread to push
	 * cancellation into the running transfer.
	 */
	volatile ProgressReporter reporter;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand, hence volatile.
	 */
	private volatile String sourceUri;
	/**
	 * Zero means the request carried no timestamp, which makes any cancel for the same URI apply.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Handed to Downloader for one transfer; it forwards byte counts as PROGRESS broadcasts until
	 * cancelled.
	 */
	private final class ProgressReporter implements Downloader.ProgressListener {
		volatile boolean cancelled;
		private String sourceUri;
		private Intent originalIntent;
		private long totalBytes;

		ProgressReporter(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Uses 5% of the total size but never less than 2 MiB: a 100 MiB file gives 5 MiB,
			// while a 10 MiB file gives 512 KiB, which is raised to 2 MiB. An unknown total of
			// zero also yields 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			if (!cancelled)
				broadcastProgress(sourceUri, bytesDownloaded, totalBytes, originalIntent);
			// Returns true once a cancel has arrived, and from then on no further progress
			// broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks both the service and any live reporter as cancelled, so a transfer still running
		// when the service dies stops reporting progress.
		cancelled = true;
		if (reporter != null)
			reporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL has done its work in onStartCommand; it is no download.
		if ("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in fields rather than locals so onStartCommand can compare a later cancel against
		// the download in progress.
		sourceUri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwriteFile = intent.getBooleanExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.OVERWRITE", true);
		// Missing source or destination yields an ERROR broadcast and nothing else.
		if (sourceUri == null || toPath == null)
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		else {
			File download = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteFile, intent);
			// A cancel takes precedence over success. A null result means an ERROR was already
			// broadcast, so nothing more is sent.
			if (cancelled)
				broadcastCancelled(sourceUri, intent);
			else if (download != null)
				broadcastDownloaded(sourceUri, download.getAbsolutePath(), intent);
		}
	}

	/**
	 * Returns the saved file, or null after broadcasting an error for an IOException. If toPath is
	 * a directory, the name is guessed from the URI, so "/dir" plus a URI ending in "a.mp3"
	 * becomes "/dir/a.mp3".
	 */
	private File downloadFile(String sourceUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwriteFile, Intent intent) {
		if (sourceUri != null && toPath != null) {
			File saveFile = new File(toPath);
			if (saveFile.isDirectory()) {
				// Derive the file name from the source URI
				String filename = URLUtil.guessFileName(sourceUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				saveFile = new File(saveFile, filename);
			}
			// The existing file is returned without downloading, and the caller then reports it as
			// DOWNLOADED.
			if (!overwriteFile && saveFile.exists())
				return saveFile;
			WifiManager.WifiLock wifiLock = null;
			try {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				if (wifiLock != null) {
					// Keep Wi-Fi active while downloading
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String to = saveFile.getAbsolutePath();
				broadcastDownloading(sourceUri, to, intent);
				// The reporter gets its own copy of the request intent for its progress
				// broadcasts.
				this.reporter = new ProgressReporter(sourceUri, new Intent(intent));
				// A cancel that came before the reporter existed applies to it too.
				reporter.cancelled = cancelled;
				Downloader.download(sourceUri, saveFile, acceptHeader, unacceptableMimeTypes, reporter);
				return saveFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(sourceUri, e.getMessage(), intent);
			} finally {
				// Runs on success, failure and cancel alike, so Wi-Fi is never left locked after
				// the download.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null)
				if (action.equals("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI");
					boolean timestampApplies;
					long newTimestamp = intent.getLongExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TIMESTAMP", 0);
					// The cancel applies unless both timestamps are set and the cancel is older.
					// With a current timestamp of 100, a cancel stamped 90 is ignored, while 100,
					// 150 or an unstamped cancel applies.
					if (newTimestamp == 0 || timestamp == 0 || !(newTimestamp < timestamp))
						timestampApplies = true;
					else
						timestampApplies = false;
					// A cancel with no URI stops whatever is running. One with an empty URI, a
					// different URI or a stale timestamp does nothing.
					if (uri != null && (uri.length() < 1 || !uri.equals(sourceUri) || !timestampApplies))
						;
					else {
						cancelled = true;
						if (reporter != null)
							reporter.cancelled = true;
						broadcastCancelled(sourceUri, intent);
						// Stops the service as well, and onDestroy then sets the cancel flags
						// again.
						stopSelf();
					}
				}
		}
		// Passes every intent, CANCEL included, to IntentService for queueing, which is why
		// onHandleIntent must skip CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each broadcast copies the request's extras first and then sets FROM_URI and its own extras,
	 * so receivers can match the event to their request. LocalBroadcastManager keeps delivery
	 * within this app process.
	 */
	private void broadcastError(String source, String errMsg, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcast.putExtras(originalIntent);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", source);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE", errMsg);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String source, long bytes, long totalBytes, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", source);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PROGRESS_BYTES", bytes);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String source, String to, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", source);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String source, String to, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcast.putExtras(originalIntent.getExtras());
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", source);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String source, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LorreZo.CantodeFemeapraEsquentar.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcast.putExtras(originalIntent);
		broadcast.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", source);
		broadcastManager.sendBroadcast(broadcast);
	}
}
