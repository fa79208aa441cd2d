/*
 * Downloads one URL to a file per queued intent on the IntentService worker thread and reports
 * each stage as a broadcast: DOWNLOADING, then PROGRESS from the listener, then DOWNLOADED,
 * CANCELLED or ERROR. Cancel requests never wait in the queue. onStartCommand handles them on the
 * main thread by setting the volatile cancelled flag and the current listener's flag. The worker
 * checks both flags: the listener's flag makes HttpHelper stop the transfer, and onHandleIntent
 * reads cancelled to choose which final broadcast to send. onDestroy sets the same flags, so
 * stopping the service ends an in-flight download.
 */
package com.mivorio.dev710560.app760568;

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

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app760568.FileDownloader.action.CANCEL";
    /**
     * Base action string; every broadcast action below appends a suffix to it.
     */
    private final static String DOWNLOAD_EVENT_ACTION = "com.mivorio.dev710560.app760568.FileDownloader.broadcast";

    public final static String DOWNLOADING = DOWNLOAD_EVENT_ACTION + ".DOWNLOADING";
    public final static String CANCELLED = DOWNLOAD_EVENT_ACTION + ".CANCELLED";
    public final static String ERROR = DOWNLOAD_EVENT_ACTION + ".ERROR";
    public final static String PROGRESS = DOWNLOAD_EVENT_ACTION + ".PROGRESS";
    public final static String DOWNLOADED = DOWNLOAD_EVENT_ACTION + ".DOWNLOADED";
	
    private final static String EXTRA_PREFIX = "com.mivorio.dev710560.app760568.extra.";
	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public final static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public final static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

	/**
	 * Both fields are volatile because the worker thread writes them and onStartCommand reads them
	 * on the main thread.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	DownloadProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still arrive here because onStartCommand passes them on to super, but
		// they were already acted on there, so here they are ignored.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Resets the flag so a cancel aimed at an earlier download does not abort this one.
		cancelled = false;
		File file = null;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing overwrite extra counts as true, so by default an existing file is downloaded
		// again.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri != null && toPath != null) {
			file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation wins over a returned file, so listeners may get CANCELLED twice: once
			// from onStartCommand and once here.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else {
				if (file != null) {
					final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, file.getAbsolutePath(), autoPlay);
				}
			} 
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		File targetFile;
        File file = null;

        if (fromUri != null && toPath != null) {
            targetFile = new File(toPath);
            // A directory target gets a name from the URL, for example a URL ending in /song.mp3
            // with toPath /music gives /music/song.mp3.
            if (targetFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    targetFile = new File(targetFile, filename);
                } else {
                    // This throws instead of returning null, so the exception propagates out of
                    // downloadFile.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is reused with no network access and is still reported as
            // DOWNLOADED.
            if (!overwrite && targetFile.exists()) {
                file = targetFile;
            } else {
                WifiManager.WifiLock lock = null;
                try {
                    final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Keeps Wi-Fi up for the whole transfer. Because the lock is not reference
                    // counted, a single release frees it.
                    lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (lock != null) {
                        lock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download goes on without
                            // the lock.
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, targetFile.getAbsolutePath());

                    // New download
                    progressListener = new DownloadProgressListener(fromUri);
                    // The listener is kept in a field so that onStartCommand and onDestroy can
                    // flag it to stop the transfer.
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    final HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // Check for unacceptable MIME types
                        if (unacceptableMimeTypes == null || !HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // While copying, HttpHelper calls progressListener, and a true return
                            // from onProgress stops the copy.
                            HttpHelper.downloadToFile(connection, targetFile, progressListener);
                        } else {
                            // FileNotFoundException is an IOException, so the catch below turns it
                            // into an ERROR broadcast with this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    // This line is also reached when openConnection returns null, so the target
                    // file is returned even without a transfer.
                    file = targetFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    // file stays null on this path, so onHandleIntent sends no DOWNLOADED for it.
                    broadcastError(fromUri, e.getMessage());
                } finally {
                    // Releases only a held lock, since acquire may have failed or the lock may
                    // never have been created.
                    if (lock != null) {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    }
                }
            }
        }

        return file;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// && binds tighter than ||. A null URI cancels whatever download is running, and
				// otherwise the URI must be non-empty and equal the current fromUri, so an empty
				// string never matches.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri)) {
					cancelled = true;
					if (progressListener != null) {
						// Setting this makes the next onProgress return true, which ends the
						// transfer inside HttpHelper.
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri);
				}
			}
		}
		// Passing the cancel intent on to super queues it, and onHandleIntent then drops it at its
		// first check.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);


        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);

        sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction(PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	/**
	 * Bridges HttpHelper's progress callbacks to PROGRESS broadcasts and carries a per-download
	 * cancel flag.
	 */
	private final class DownloadProgressListener implements HttpHelper.ProgressListener {
		private String fromUri;
	    private long totalBytes;
	    boolean cancelled;
	    
		DownloadProgressListener(final String fromUri) {
		    this.fromUri = fromUri;
		}
		
		// Returns true to stop the download
		@Override
		public final boolean onProgress(long progressBytes) {
			// After a cancel no more progress is broadcast, and the true return tells HttpHelper
			// to stop.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			return cancelled;
		}
		
		@Override
		public final void addTotalBytes(long totalBytes) {
			// The total is summed rather than replaced, so repeated calls add up, for example 500
			// and 300 give 800.
			this.totalBytes += totalBytes;
		}
	}
}
