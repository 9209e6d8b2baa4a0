/*
 * An IntentService that downloads one URI to a file for each queued intent, on its worker thread.
 * It reports each stage as a local broadcast: downloading, progress, downloaded, error or
 * cancelled. Every broadcast copies the extras of the request intent, so receivers can match it to
 * what they asked for. Cancel requests arrive on the main thread through onStartCommand, which
 * compares them with the current downloadUri and timestamp. A cancel sets volatile flags that the
 * worker thread and the progress listener read. onCreate must set broadcastManager before any
 * intent is handled.
 */
package com.renvafen.ufmubash;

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

public class FileDownloader extends IntentService {

    public static final String EXTRA_FROM_URI = "com.renvafen.ufmubash.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.renvafen.ufmubash.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.renvafen.ufmubash.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.renvafen.ufmubash.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.renvafen.ufmubash.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.renvafen.ufmubash.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renvafen.ufmubash.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.renvafen.ufmubash.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.renvafen.ufmubash.extra.TIMESTAMP";
    public static final String ACTION_CANCEL = "com.renvafen.ufmubash.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.renvafen.ufmubash.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Replaced for each download. The main thread reads it to pass on a cancel.
     */
    volatile BroadcastProgressListener progressListener;
    /**
     * Reset at the start of each download and read after downloadToFile returns. That read decides
     * whether the result is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download in progress. onStartCommand compares cancel requests
     * against them.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the download succeeds, or when the file already exists and
     * overwrite is false. Returns null if uri or path is null, or after an IOException has been
     * broadcast as an error.
     */
    private File downloadToFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (uri == null || path == null) return null;

        File toFile = new File(path);

        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not turn it into an error
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file counts as a success without any network access, so onHandleIntent
        // reports it as downloaded.
        if (!overwrite && toFile.exists()) return toFile;

        // The Wi-Fi lock keeps the radio awake during the transfer, and the finally block releases
        // it.
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {

            if (lock != null) {
                // Without reference counting, one release frees the lock. A failed acquire is only
                // logged, and the download goes ahead without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uoex) {
                    uoex.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
            // Sent before the transfer starts, with the final absolute path. Receivers learn the
            // real file name even when a directory was given.
            broadcastManager.sendBroadcast(broadcastIntent);

            // A fresh listener starts with its cancel flag clear, so a cancel aimed at an earlier
            // download does not carry over.
            progressListener = new BroadcastProgressListener(uri, new Intent(originalIntent));

            // Blocks the worker thread until the transfer ends, fails or is stopped through the
            // listener.
            HttpDownloader.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;

        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(uri, ex.getMessage(), originalIntent);
        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renvafen.ufmubash.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running on the worker thread sees the flag through the listener and
        // stops reporting progress.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // A cancel stops only the download it came for.
        cancelled = false;
        // Stored before the download starts, so a cancel that arrives meanwhile can be matched
        // against them.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri == null || toPath == null) {

            // downloadUri may be null here, and it is broadcast as it is.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);

        } else {

            final File file = downloadToFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel outranks the result: even a returned file is reported as cancelled, not
            // downloaded.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (file != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.renvafen.ufmubash.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // verify identity
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel can stop only a download started at or before its own timestamp. With a
                // current timestamp of 1000, a cancel stamped 900 is refused and one stamped 1000
                // proceeds. A timestamp of 0 on either side always proceeds.
                boolean proceed = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running, whatever the timestamps.
                // One with an empty URI, a different URI or a refused timestamp is ignored.
                if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(downloadUri) || !proceed)) {
                    // we shouldn't cancel, since we don't match uri or we are old
                } else {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the URI of the current download, not the one in the cancel intent;
                    // it is null when nothing has started.
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }

        // The call is passed on even after a cancel, so the intent is still queued; onHandleIntent
        // skips it.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Passed to HttpDownloader for a single download. It turns progress reports into PROGRESS
     * broadcasts and returns the cancel flag from each report.
     */
    private final class BroadcastProgressListener implements HttpDownloader.DownloadProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        /**
         * Written from the main thread by onStartCommand and onDestroy, and read on the worker
         * thread.
         */
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Reports every 5% of the total, but never more often than every 2 MiB. A 100 MiB file
            // gives 5,242,880 bytes. A 10 MiB file gives 524,288, which is raised to 2,097,152.
            // Before setTotalBytes is called, totalBytes is 0, so the threshold is 2 MiB.
            int threshold = (int) (totalBytes * 0.05d);
            return Math.max(threshold, 1024 * 1024 * 2);   // 2MB minimum
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No further broadcasts go out once a cancel has been flagged.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.renvafen.ufmubash.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used both for the update threshold and as the total in each progress broadcast.
            this.totalBytes = totalBytes;
        }

    }

}
