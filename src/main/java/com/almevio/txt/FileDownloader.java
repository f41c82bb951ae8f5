package com.almevio.txt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files on a background thread.
 * <p/>
 * Broadcasts {@link #ACTION_DOWNLOADING} when the download begins.
 * Broadcasts {@link #ACTION_PROGRESS} as the download updates its progress.
 * Broadcasts {@link #ACTION_DOWNLOADED} when the download completes successfully. If it fails, it broadcasts
 * {@link #ACTION_ERROR}.
 * Broadcasts {@link #ACTION_CANCELLED} if the download is cancelled.
 * <p/>
 * In order to cancel an action, {@link #ACTION_CANCEL} must be supplied to the incoming intent {@link Intent#getAction()}.
 * You can stop the service by calling {@link android.content.Context#stopService(Intent)}.
 *
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the IntentService worker thread in onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * A request to cancel targets a specific URI (or any download if no URI is given), and may contain a
     * timestamp so that it does not cancel a newer download in progress.
     */
    public static final String ACTION_CANCEL = "com.almevio.txt.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING = "com.almevio.txt.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.almevio.txt.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.almevio.txt.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.almevio.txt.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.almevio.txt.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.almevio.txt.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.almevio.txt.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.almevio.txt.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.almevio.txt.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.almevio.txt.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.almevio.txt.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.almevio.txt.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.almevio.txt.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.almevio.txt.extra.TIMESTAMP";

    private final class ProgressListener implements FileFetcher.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent intent;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // every 5%, but at least every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 *1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns true once cancelled, and progress broadcasts stop from then on.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent fromService) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Incoming extras are copied first, so the explicit keys written after them replace any
        // same-named values.
        if (fromService != null) {
            broadcast.putExtras(fromService.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent fromService) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromService != null) {
            broadcast.putExtras(fromService.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent fromService) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromService != null) {
            broadcast.putExtras(fromService.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent fromService) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A bare cancel intent, which cancels whatever is running, carries no extras.
        if (fromService != null && fromService.getExtras() != null) {
            broadcast.putExtras(fromService.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent fromService) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromService != null) {
            broadcast.putExtras(fromService.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt and stop download
        cancelled = true;
        // Also flags the listener, so progress broadcasts stop and the fetch sees the
        // cancellation.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand; queued here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero means no timestamp, which matches any cancel request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || destination == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File destinationFile = downloadFile(fromUri, destination, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled run reports cancelled even if a file came
        // back. A null result without cancellation means downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (destinationFile != null) {
            broadcastDownloaded(fromUri, destinationFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Downloads a file from a URI.
     *
     * @param fromUri URI to download from
     * @param destination path or directory name to download to
     * @param acceptHeader requested MIME type
     * @param unacceptableMimeTypes list of unacceptable MIME types
     * @param overwrite overwrite if destination exists
     * @param fromService inbound intent
     * @return file that was downloaded (or the existing file if not overwriting), or {@code null}
     */
    private File downloadFile(String fromUri, String destination, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent fromService) {

        if (fromUri == null || destination == null) {
            return null;
        }

        File destinationFile = new File(destination);
        boolean isDirectory = destinationFile.isDirectory();
        // For a directory destination, the file name is derived from the URI alone, with no
        // content disposition or MIME type.
        if (isDirectory) {
            String fileName = URLUtil.guessFileName(fromUri, /*contentDisposition*/null, /*mimeType*/null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, fileName);
        }
        // An existing file is returned untouched, and the caller then reports it as downloaded
        // without fetching.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // keep the Wi-Fi radio awake during the download
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock no matter how often it
                // was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            try {
                broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), fromService);
                // The listener gets its own copy of the inbound intent to use for its progress
                // broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(fromService));
                FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destinationFile;

            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), fromService);
            }
            return null;

        } finally {
            // be sure to release the lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side always matches; otherwise only an equal or newer
                // request cancels. With a running download stamped 1000, a cancel stamped 900 is
                // ignored, while 1000 or 1200 cancels.
                boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI never cancels. Any other
                // URI must equal the current download's URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                    // cancel and stop
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running download's URI, not the one in the cancel request, which
                    // may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
