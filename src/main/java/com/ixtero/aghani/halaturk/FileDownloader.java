/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * outcome as a broadcast. onStartCommand runs on the main thread before a request is queued, so it
 * can act on cancel requests at once. It shares sourceUri, the cancelled flag, downloadTask and
 * cancelledUris with the worker, which is why these are volatile or synchronized. onHandleIntent
 * reads the extras, skips URIs cancelled while queued, and calls downloadFile. downloadFile
 * resolves the target file, holds a WiFi lock, announces DOWNLOADING and streams the body through
 * HttpDownloader. onHandleIntent then sends CANCELLED or DOWNLOADED.
 */
package com.ixtero.aghani.halaturk;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file from 'fromUri' to 'toPath', or into the folder 'toPath', and reports
 * downloading, progress, error, cancellation and completion through broadcasts.
 */
public class FileDownloader extends IntentService {
	/* package */ volatile DownloadTask downloadTask;

	/**
	 * URI of the request being handled by onHandleIntent; onStartCommand compares cancel requests
	 * against it from the main thread.
	 */
	private volatile String sourceUri;
	/**
	 * Downloads cancelled while still queued: each is skipped, with a CANCELLED broadcast, when its
	 * turn comes.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns so that
	 * CANCELLED is sent in place of DOWNLOADED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/* package */ final void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(final String fromUri) {
		final Intent i = new Intent();
		i.setAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/**
	 * Download the requested file from 'remotePath' to 'localPath'.
	 * Returns null if a parameter is missing or the download failed with an IO error.
	 */
	private File downloadFile(String remotePath, String localPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
		// Returns without any broadcast; onHandleIntent has already rejected these nulls with an
		// ERROR broadcast.
		if (remotePath == null || localPath == null) {
			return null;
		}
		File file = new File(localPath);
		if (file.isDirectory()) {
			// Derives the name from the URL, so a URI ending in song.mp3 gives the file song.mp3
			// inside that folder.
			final String filename = URLUtil.guessFileName(remotePath, null, null);
			if (filename == null) {
				// This is not an IOException, so the catch below does not handle it and it
				// propagates out of onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		// An existing file counts as success without any network access, so the caller broadcasts
		// DOWNLOADED for it.
		if (!overwrite && file.exists()) {
			// File already exists and overwrite is false.
			return file;
		}
		final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Created before the try so that the finally block can reach it.
		final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// Hold a WiFi lock while downloading.
			if (wifiLock != null) {
				// Not reference counted, so a single release undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquiring fails, the failure is only logged and the download goes on
					// without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			// Broadcast before connecting, carrying the resolved absolute path rather than the
			// requested one.
			final String toPath = file.getAbsolutePath();
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", remotePath);
			broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", toPath);
			sendBroadcast(broadcastIntent);
			// Kept in the field so that onStartCommand and onDestroy can set its cancelled flag
			// from the main thread; the local copy pins this request's task.
			downloadTask = new DownloadTask(this, remotePath);
			final DownloadTask task = downloadTask;
			if (remotePath == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			final HttpURLConnection httpUrl = HttpDownloader.connect(remotePath, acceptHeader, null, 30000, 60000);
			if (httpUrl != null) {
				// Check if unacceptable MIME type.
				if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(httpUrl, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so this ends in the catch below: an
					// ERROR broadcast and a null result.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(httpUrl, file, task);
			}
		} catch (IOException e) {
			// Report the error by broadcast.
			e.printStackTrace();
			broadcastError(remotePath, e.getMessage());
			return null;
		} finally {
			// isHeld guards the case where acquire threw or the lock was never taken.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return file;
	}

	@Override
	public void onDestroy() {
		// Flags the running download when the service is destroyed, so onHandleIntent reports it
		// as cancelled.
		cancelled = true;
		if (downloadTask != null) {
			downloadTask.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel request has been handled in onStartCommand; it is no download.
		if ("com.ixtero.aghani.halaturk.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Assigned before validation, so the ERROR broadcast below may carry a null URI.
		sourceUri = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixtero.aghani.halaturk.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.ixtero.aghani.halaturk.extra.OVERWRITE", true);
		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}
		// remove both tests for the URI and clears it, so a later request for the same URI
		// downloads normally.
		if (cancelledUris.remove(sourceUri)) {
			broadcastCancelled(sourceUri);
			return;
		}
		final File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Checked even when a file came back, because a cancel may arrive after the bytes were
		// written.
		if (cancelled) {
			// Download has been cancelled.
			broadcastCancelled(sourceUri);
			return;
		}
		if (file != null) { // Download was successful.
			// Autoplay is not used here; it is copied from the request into the completion
			// broadcast for receivers.
			final boolean autoplay = intent.getBooleanExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", false);
			final String fromUri = sourceUri;
			final String absolutePath = file.getAbsolutePath();
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", absolutePath);
			broadcastIntent.putExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", autoplay);
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because a cancel passed to onHandleIntent would wait behind the running
			// download.
			if (action != null && action.equals("com.ixtero.aghani.halaturk.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
				// A cancel with no FROM_URI stops whatever is running; an empty FROM_URI never
				// matches, and a non-empty one stops the download in progress or a queued one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
					cancelled = true;
					if (downloadTask != null) {
						downloadTask.cancelled = true;
					}
					// Reports the URI that was running, which for a null FROM_URI may differ from
					// any queued request.
					broadcastCancelled(sourceUri);
					stopSelf();
				} else if (fromUri.length() > 0) {
					// Recorded for a request still in the queue; onHandleIntent drops it when its
					// turn comes.
					cancelledUris.add(fromUri);
				}
			}
		}
		// Cancel intents are queued too and are ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
