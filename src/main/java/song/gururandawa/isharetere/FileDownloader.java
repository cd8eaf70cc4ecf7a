/*
 * Downloads files on a background worker, one queued request at a time, and reports each stage as
 * a local broadcast that carries the request's extras. Cancel requests are handled in
 * onStartCommand on the main thread as they arrive, while onHandleIntent runs downloads on the
 * worker thread. The two threads share currentUri, requestTimestamp, the cancel flags and the
 * current ProgressTracker. A cancel aimed at a request that is not yet running waits in
 * pendingCancels until that request is handled. downloadFile resolves the target file, holds a
 * wifi lock and passes a ProgressTracker to Downloader, which uses it to broadcast progress and
 * check for cancellation.
 */
package song.gururandawa.isharetere;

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
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the tracker lets a transfer still running on the worker
        // thread see the cancel at its next progress callback.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Cancels are acted on here, before queueing, because onHandleIntent runs one intent at a time
     * and a cancel would otherwise wait behind the download it targets. A cancel for another URI
     * is kept for the queued request it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("song.gururandawa.isharetere.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("song.gururandawa.isharetere.extra.TIMESTAMP", 0);
                // A zero timestamp on either side counts as unknown, so the cancel applies. A
                // cancel stamped 100 against a request stamped 200 is older than the request and
                // is ignored here.
                final boolean requestNotStale = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
                // Because && binds tighter than ||, a cancel with no URI stops whatever is
                // running. Otherwise the URI must be non-empty, match the running request and not
                // be stale.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && requestNotStale) {
                    cancelReported = true;
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                } else if (fromUri.length() > 0) {
                    pendingCancels.put(fromUri, timestamp);
                }
            }
        }
        // Cancel intents are still queued so their start ids are processed. onHandleIntent then
        // discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("song.gururandawa.isharetere.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Both flags are reset for each request, otherwise a cancel of the previous download would
        // also stop this one.
        cancelled = false;
        cancelReported = false;
        currentUri = intent.getStringExtra("song.gururandawa.isharetere.extra.FROM_URI");
        // A missing extra gives 0, which the age checks treat as matching any cancel.
        requestTimestamp = intent.getLongExtra("song.gururandawa.isharetere.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("song.gururandawa.isharetere.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("song.gururandawa.isharetere.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("song.gururandawa.isharetere.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("song.gururandawa.isharetere.extra.OVERWRITE", true);
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A cancel that came while this request was queued follows the same age rule.
        final Long cancelTime = pendingCancels.remove(currentUri);
        // remove consumes the pending cancel, so it cannot also stop a later request for the same
        // URI.
        if (cancelTime != null && (cancelTime == 0 || requestTimestamp == 0 || cancelTime >= requestTimestamp)) {
            cancelled = true;
        }
        final File downloadedFile = cancelled ? null : downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel takes priority, so a download that finished while a cancel arrived is still
        // reported as cancelled, once: a cancel that onStartCommand acted on was reported there.
        if (cancelled) {
            if (!cancelReported) {
                broadcastCancelled(currentUri, intent);
            }
        } else if (downloadedFile != null){
            broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Download a file from the given uri into the given location and return the downloaded file, or null if there was a problem.
     */
    private File downloadFile(final String uri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, Intent intent) {
        if (uri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. a directory "/sdcard/dl"
        // and a URI ending in "/a.pdf" give "/sdcard/dl/a.pdf".
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        if (!overwrite && file.exists()) {
            // An existing file is returned without any network access, so the request is still
            // reported as downloaded.
            return file;
        }
        boolean success = false;
        // Keep the wifi radio awake while the download is running
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock. A failed acquire is
                // only logged and the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String filePath = file.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }
            // These extras overwrite the copied request extras, so TO_PATH now holds the resolved
            // file path rather than a directory.
            downloadingIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", uri);
            downloadingIntent.putExtra("song.gururandawa.isharetere.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadingIntent);
            // The tracker is stored in a field so that onStartCommand and onDestroy can flag the
            // transfer in progress.
            progressTracker = new ProgressTracker(uri, new Intent(intent));
            Downloader.download(uri, file, acceptHeader, unacceptableMimeTypes, progressTracker);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
        } finally {
            // The isHeld check covers an acquire that failed. Release happens on success and on
            // IOException alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return success ? file : null;
    }

    /**
     * Every broadcast copies the request extras first and then sets its own fields, so receivers
     * can match it to their request.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("song.gururandawa.isharetere.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
        errorIntent.putExtra("song.gururandawa.isharetere.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("song.gururandawa.isharetere.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }
    LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because the worker thread writes them and onStartCommand reads them on
     * the main thread.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;

    private volatile boolean cancelled;
    private volatile boolean cancelReported;
    /**
     * Maps a URI to the timestamp of the cancel that waits for it.
     */
    private final ConcurrentHashMap<String, Long> pendingCancels = new ConcurrentHashMap<>();
    /**
     * Holds the tracker of the latest download and is not cleared once it ends.
     */
    ProgressTracker progressTracker;

    private final class ProgressTracker implements Downloader.ProgressListener {
        private String uri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressTracker(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // The interval is in the same units as totalBytes. A total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000, so the 2,097,152 floor is used. Before
            // setTotalBytes the total is 0, which also yields the floor.
            return Math.max((int)(totalBytes*0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                // Broadcasts are suppressed only by this tracker's own flag, not by the
                // service-wide one.
                broadcastProgress(uri, progress, totalBytes, intent);
            }
            // The cancel flag is handed back on every progress call, so the downloader learns of a
            // cancel mid-transfer, also one that came before this tracker was made.
            return cancelled || FileDownloader.this.cancelled;
        }
    }

    /**
     * The broadcast carries bytes received so far and the total reported through setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long progressInBytes, long totalInBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("song.gururandawa.isharetere.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }
        progressIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
        progressIntent.putExtra("song.gururandawa.isharetere.extra.PROGRESS_BYTES", progressInBytes);
        progressIntent.putExtra("song.gururandawa.isharetere.extra.TOTAL_BYTES", totalInBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * The path sent is the resolved absolute file path, including a file name guessed for
     * directory targets.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("song.gururandawa.isharetere.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("song.gururandawa.isharetere.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
}
