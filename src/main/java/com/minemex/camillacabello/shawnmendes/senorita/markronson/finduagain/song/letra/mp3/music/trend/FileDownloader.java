/*
 * Downloads files for the audio cache in a service that runs start requests one after another on a
 * single worker thread. Each request becomes a Download. It checks for cancellation, opens an HTTP
 * connection, and rejects non-2xx codes and unacceptable MIME types. It then streams the body into
 * a .part file with throttled progress broadcasts and renames that file into place. Cancel
 * requests store a timestamp per URI in a concurrent map that the worker polls between reads. A
 * count of active downloads, changed only on the main thread, decides when the service stops.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one download at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the URI, the path,
 * EXTRA_AUDIO_CACHE_FILENAME and the autoplay extras of the request. ACTION_CANCEL is handled on
 * the main thread at once, so it stops a running download instead of waiting behind it.
 */
public class FileDownloader extends Service {
    /**
     * Carries EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP. Without a timestamp the current time
     * is used, which cancels every download of that URI requested up to now.
     */
    static final String ACTION_CANCEL = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.FileDownloader.broadcast.ERROR";

    /**
     * Applies separately to connecting and to each read, in ms.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_MILLIS = 500;

    /**
     * The time of the latest cancel request for each URI. A download is cancelled when a request
     * for its URI is no older than the download's own timestamp.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * A single thread, so queued requests wait their turn in arrival order.
     */
    private ExecutorService executor;
    private Handler handler;
    /**
     * Incremented in onStartCommand and decremented by the finished runnable, both on the main
     * thread.
     */
    private int activeDownloads;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Interrupting the worker cancels the running download.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancels.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
            // A cancel with nothing running ends the service at once. stopSelf(startId) does
            // nothing if a newer start has come in since.
            if (activeDownloads == 0) {
                stopSelf(startId);
            }
        }
        else {
            // Counted before queuing, so a cancel arriving while this request waits does not stop
            // the service.
            activeDownloads++;
            executor.execute(new Download(intent));
        }
        return START_NOT_STICKY;
    }

    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            // Example: two queued downloads give 2. The first finish leaves 1 and the service
            // stays; the second leaves 0 and stopSelf runs with the newest start id.
            activeDownloads--;
            // A start request newer than lastStartId keeps the service running.
            if (activeDownloads == 0) {
                stopSelf(lastStartId);
            }
        }
    };

    private class Download implements Runnable {
        final Intent request;
        final String uri;
        final String path;
        final long timestamp;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            // A missing timestamp is 0, so any cancel for the URI, however old, cancels this
            // download.
            timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        }

        @Override
        public void run() {
            // The file is written under a temporary name and renamed when complete, so that a
            // failed or cancelled download leaves no partial file at the path.
            File part = new File(path + ".part");
            String error = null;
            boolean done = false;
            HttpURLConnection connection = null;
            try {
                // A cancel that came while the request sat in the queue skips it, and it then
                // reports CANCELLED without connecting.
                if (!isCancelled()) {
                    send(report(BROADCAST_DOWNLOADING));
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    String type = connection.getContentType();
                    // Example: a 404 gives "HTTP 404 " followed by the server's response message.
                    if (code < 200 || code > 299) {
                        error = "HTTP " + code + " " + connection.getResponseMessage();
                    }
                    else if (isUnacceptable(type)) {
                        error = "Unacceptable content type " + type;
                    }
                    else {
                        // renameTo runs only after a complete copy. A false copy means cancelled,
                        // so no error is set. A failed rename with no cancel sets the write error.
                        done = copy(connection, part) && part.renameTo(new File(path));
                        if (!done && !isCancelled()) {
                            error = "Unable to write " + path;
                        }
                    }
                }
            }
            catch (IOException | RuntimeException e) {
                // Any IO or runtime failure is reported as ERROR with its toString.
                error = e.toString();
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (done) {
                send(report(BROADCAST_DOWNLOADED));
            }
            else {
                // The partial file is removed on every outcome except success. An error of null
                // without done means the download was cancelled, including one skipped before it
                // started.
                part.delete();
                send(error != null
                        ? report(BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error)
                        : report(BROADCAST_CANCELLED));
            }
            // Posted after the final broadcast to the main thread, where activeDownloads is kept.
            handler.post(finished);
        }

        private boolean isCancelled() {
            Long time = cancels.get(uri);
            // The interrupt comes from shutdownNow in onDestroy. Example: a download stamped 1000
            // is cancelled by a request stamped 1000 or later, not by one stamped 999.
            return Thread.currentThread().isInterrupted() || (time != null && time >= timestamp);
        }

        private boolean isUnacceptable(String type) {
            ArrayList<String> types = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && types != null) {
                // Only the media type before any parameters is compared, ignoring case:
                // "text/html; charset=utf-8" matches "TEXT/HTML".
                String mime = type.split(";")[0].trim();
                for (String unacceptable : types) {
                    if (unacceptable.equalsIgnoreCase(mime)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns false when the download was cancelled before its last byte.
         */
        private boolean copy(HttpURLConnection connection, File file) throws IOException {
            // An unknown length of -1 becomes 0, which receivers get as the total.
            long total = Math.max(0, connection.getContentLength());
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reported = 0;
                    // Cancellation is checked after each read, so it takes effect within one
                    // 8192-byte buffer or one read timeout.
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        if (isCancelled()) {
                            return false;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        // reported starts at 0, so the first chunk always sends progress; after
                        // that, at most one broadcast every 500 ms.
                        if (now - reported >= PROGRESS_MILLIS) {
                            reported = now;
                            send(report(BROADCAST_PROGRESS)
                                    .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            return true;
        }

        private Intent report(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            // The request's extras are copied into every report so receivers can tell which
            // request and autoplay choice it belongs to.
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
