/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS updates, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and hands them to downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and passes a progress listener to DownloadUtils.download. Cancel
 * requests reach onStartCommand on the main thread, which sets the volatile cancelled flag and the
 * listener's flag so the running download sees them. fromUri and timestamp describe the current
 * request so a cancel can be matched to it.
 */
package com.brirenex.lgunedannauralkp;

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

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Replaced for each download; cancel requests and onDestroy set its flag to reach the running
     * transfer.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Zero means the request carried no timestamp, which disables the age check on cancels.
     */
    private volatile long timestamp;

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent /* original intent that caused this download */) {

        if (fromUri == null || toPath == null) return null;

        File f = new File(toPath);
        // When toPath is a directory, the file name is guessed from the source address and the file
        // is placed inside that directory.
        if (f.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the address alone.
            String fn = URLUtil.guessFileName(fromUri, null, null);
            if (fn == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            f = new File(f, fn);
        }

        // An existing file is returned untouched, so the caller still broadcasts DOWNLOADED for
        // it.
        if (!overwrite && f.exists()) return f;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String toPathAbs = f.getAbsolutePath();

                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(FileDownloader.Action.BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The original request extras are copied first so receivers can match the
                // broadcast to their request; FROM_URI and TO_PATH are then set to the resolved
                // absolute path.
                if (intent != null) downloadingIntent.putExtras(intent.getExtras());
                downloadingIntent.putExtra(Extra.FROM_URI, fromUri);
                downloadingIntent.putExtra(Extra.TO_PATH, toPathAbs);
                broadcastManager.sendBroadcast(downloadingIntent);

                // The listener keeps a copy of the request intent so each PROGRESS broadcast
                // carries the same extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

                // Only IOException is caught below; it becomes an ERROR broadcast and a null
                // result.
                DownloadUtils.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
                return f;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            }
        } finally {
            // The isHeld check skips release when acquiring failed, and the finally block runs on
            // every exit path.
            if (wl != null && wl.isHeld())
                wl.release();
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent /* original intent that caused this download */) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(FileDownloader.Action.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this copies extras straight from the intent rather than
        // through getExtras.
        if (intent != null) cancelledIntent.putExtras(intent);
        cancelledIntent.putExtra(Extra.FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent /* original intent that caused this download */) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(FileDownloader.Action.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent);
        errorIntent.putExtra(Extra.FROM_URI, fromUri);
        errorIntent.putExtra(Extra.ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any broadcast; every broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still in progress see the stop through onProgress's
        // return value.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue because onStartCommand passes them to super; they
        // are dropped here.
        if (FileDownloader.Action.CANCEL.equals(intent.getAction())) return;
        // Reset per request so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra(Extra.FROM_URI);
        timestamp = intent.getLongExtra(Extra.TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(Extra.TO_PATH);
        String acceptHeader = intent.getStringExtra(Extra.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(Extra.UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(Extra.OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download stopped midway reports CANCELLED even if a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means downloadFile has already broadcast ERROR.
        if (outFile != null) {
            String toPathAbs = outFile.getAbsolutePath();

            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(FileDownloader.Action.BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(Extra.FROM_URI, fromUri);
            downloadedIntent.putExtra(Extra.TO_PATH, toPathAbs);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.Action.CANCEL)) {
                String requestFromUri = intent.getStringExtra(Extra.FROM_URI);
                long requestTimestamp = intent.getLongExtra(Extra.TIMESTAMP, 0L);

                // true unless the cancel request is older than the current download
                boolean timestampMatcher = !(requestTimestamp != 0L && timestamp != 0L && requestTimestamp < timestamp);

                // allow canceling if from_uri is null or if we allow matching timestamp from_uri
                if (requestFromUri == null ||
                        requestFromUri.length() > 0 && requestFromUri.equals(fromUri) && timestampMatcher) {

                    cancelled = true;

                    if (progressListener != null) progressListener.cancelled = true;
                }
            }
        }
        // The intent is still handed to super, so IntentService counts its start id; onHandleIntent
        // leaves a cancel alone, and the download it stopped broadcasts CANCELLED.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the total size and progress counts from DownloadUtils and answers each progress
     * call with the cancelled flag.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        volatile boolean cancelled;

        private long totalBytes;
        private String url;
        private Intent intent;

        DownloadProgressListener(String url, Intent intent) {
            super();
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Example: 100 MB total gives 5 MB; 10 MB gives 0.5 MB, below the 2 MB floor, so
            // 2,097,152 bytes; an unknown total of 0 also gives the floor.
            int fivePercent = (int) (totalBytes * 0.05);
            return Math.max(fivePercent, 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long totalBytesDownloaded) {
            // Once cancelled no more broadcasts go out, but true is still returned.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(FileDownloader.Action.BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(Extra.FROM_URI, url);
                progressIntent.putExtra(Extra.PROGRESS_BYTES, totalBytesDownloaded);
                // Zero if setTotalBytes was never called.
                progressIntent.putExtra(Extra.TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * CANCEL is sent to the service; the broadcast actions are sent back through
     * LocalBroadcastManager.
     */
    public abstract static class Action {

        public static final String PREFIX = "com.example.audioapp.FileDownloader.";

        public static final String CANCEL = PREFIX + "action.CANCEL";

        public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
        public static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
        public static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
        public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
        public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    }

    /**
     * The same keys are read from requests and written into every broadcast.
     */
    public abstract static class Extra {

        public static final String PREFIX = "com.example.audioapp.extra.";

        /**
         * Optional; absent or 0 disables the age check in onStartCommand.
         */
        public static final String TIMESTAMP = PREFIX + "TIMESTAMP";

        public final static String FROM_URI = PREFIX + "FROM_URI";
        public final static String TO_PATH = PREFIX + "TO_PATH";
        public final static String ACCEPT_HEADER = PREFIX + "ACCEPT_HEADER";
        public final static String UNACCEPTABLE_MIME_TYPES = PREFIX + "UNACCEPTABLE_MIME_TYPES";
        public final static String OVERWRITE = PREFIX + "OVERWRITE";
        public final static String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
        public final static String PROGRESS_BYTES = PREFIX + "PROGRESS_BYTES";
        public final static String TOTAL_BYTES = PREFIX + "TOTAL_BYTES";
    }
}
