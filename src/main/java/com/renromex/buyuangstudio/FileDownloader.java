/*
 * Downloads run one at a time on a single worker thread, while the service's start and stop
 * bookkeeping stays on the main thread. onStartCommand counts each queued download in
 * activeDownloads and hands it to the worker. When a download ends, the worker posts a decrement
 * back to the main looper, and the service stops once the count reaches zero. A cancel intent and
 * onDestroy reach the running download only through currentUri and cancelRequested under lock. The
 * worker polls that flag between reads.
 */
package com.renromex.buyuangstudio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on a worker thread, and
 * broadcasts DOWNLOADING when it starts, then DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED
 * or ERROR (ERROR_MESSAGE). The body goes to TO_PATH + ".part" first and is renamed to TO_PATH
 * only when complete, so TO_PATH never holds a partial file. A response whose Content-Type is in
 * UNACCEPTABLE_MIME_TYPES (an HTML error page instead of audio) is refused with ERROR. The CANCEL
 * action stops the running download when its FROM_URI names it. The service stops itself once
 * no download is left.
 */
public class FileDownloader extends Service {
    /**
     * A cancel intent names the download it targets through its FROM_URI extra.
     */
    private static final String ACTION_CANCEL = "com.renromex.buyuangstudio.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING =
            "com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.renromex.buyuangstudio.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.renromex.buyuangstudio.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.renromex.buyuangstudio.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.renromex.buyuangstudio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renromex.buyuangstudio.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.renromex.buyuangstudio.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.renromex.buyuangstudio.extra.ERROR_MESSAGE";

    /**
     * The read timeout applies to each blocking read. A stall longer than 30 s throws an
     * IOException, which download reports as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * With a single thread, downloads queued by several starts run strictly in arrival order.
     */
    private ExecutorService worker;
    private Handler mainHandler;

    //  activeDownloads and lastStartId are only touched on the main thread
    private int activeDownloads;
    private int lastStartId;

    //  currentUri is the download running on the worker; cancelRequested asks it to stop
    private final Object lock = new Object();
    private String currentUri;
    private boolean cancelRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        this.worker = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including cancels and null intents, is recorded. stopSelf(lastStartId) does
        // nothing if a newer start has arrived since, so a fresh request is never lost to an older
        // stop.
        this.lastStartId = startId;
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Only the running download can be cancelled. A cancel for a queued URL, or for any other
        // URL, is ignored and leaves activeDownloads unchanged.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (this.lock) {
                if (fromUri != null && fromUri.equals(this.currentUri)) {
                    this.cancelRequested = true;
                }
            }
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra("com.renromex.buyuangstudio.extra.ACCEPT_HEADER");
        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        ArrayList<String> refused = intent.getStringArrayListExtra(
                "com.renromex.buyuangstudio.extra.UNACCEPTABLE_MIME_TYPES");
        // An empty list refuses no type.
        final ArrayList<String> unacceptable = (refused != null) ? refused : new ArrayList<String>();
        // The counter goes up before the task is queued, so a stopIfIdle in between cannot stop
        // the service under a pending download.
        this.activeDownloads++;
        this.worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(fromUri, toPath, accept, unacceptable, autoPlay);
                } finally {
                    // The decrement is posted from the finally block, so it runs however download
                    // ends. Running it on the main thread keeps activeDownloads unsynchronised.
                    FileDownloader.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FileDownloader.this.activeDownloads--;
                            stopIfIdle();
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads are dropped; a running one sees the cancel and ends as CANCELLED.
        synchronized (this.lock) {
            if (this.currentUri != null) {
                this.cancelRequested = true;
            }
        }
        // shutdownNow interrupts the worker and drops the queued tasks, so those tasks never
        // broadcast anything.
        this.worker.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (this.activeDownloads == 0) {
            stopSelf(this.lastStartId);
        }
    }

    /**
     * download runs on the worker thread and ends with exactly one of DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private void download(String fromUri, String toPath, String accept,
            ArrayList<String> unacceptable, boolean autoPlay) {
        // currentUri is set before DOWNLOADING goes out, so a cancel sent in reply to that
        // broadcast already matches.
        synchronized (this.lock) {
            this.currentUri = fromUri;
            this.cancelRequested = false;
        }
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, null);
        // An empty or null toPath leaves target and temp null. The check below then throws, and
        // the failure is reported as ERROR.
        File target = (toPath != null && toPath.length() > 0) ? new File(toPath) : null;
        File temp = (target != null) ? new File(toPath + AudioCacheMap.TEMP_SUFFIX) : null;
        HttpURLConnection connection = null;
        try {
            if (fromUri == null || fromUri.length() == 0 || target == null) {
                throw new IOException("no source or target");
            }
            // A malformed address throws MalformedURLException, which is an IOException. A
            // non-HTTP scheme such as file: yields another connection type and is refused just
            // after.
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an http or https address");
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. Any status outside 200–299 is an error, for
            // example 304 or 404.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            // A refused type returns before any body is read or file is written. The finally block
            // still disconnects and clears currentUri.
            if (mimeType != null && containsIgnoreCase(unacceptable, mimeType)) {
                broadcast(BROADCAST_ERROR, fromUri, toPath,
                        getString(R.string.download_refused_type, fromUri, mimeType));
                return;
            }
            File folder = target.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked. If the folder cannot be made, FileOutputStream
                // throws and the failure ends as ERROR.
                folder.mkdirs();
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read and before writing, so a cancel takes
                    // effect within one read.
                    if (isCancelRequested()) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // The second check catches a cancel that arrives after the last read, once the stream
            // has ended. Deleting temp leaves no partial file behind.
            if (cancelled || isCancelRequested()) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath, null);
                return;
            }
            // DOWNLOADED is sent only after the rename succeeds, so receivers always find the
            // complete file at TO_PATH.
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            Intent downloadedIntent = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
            downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(downloadedIntent);
        } catch (IOException | RuntimeException e) {
            if (temp != null) {
                temp.delete();
            }
            // An exception that follows a cancel is reported as CANCELLED rather than ERROR. This
            // covers a read failing after onDestroy requested the cancel.
            if (isCancelRequested()) {
                broadcast(BROADCAST_CANCELLED, fromUri, toPath, null);
            } else {
                String reason = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
                broadcast(BROADCAST_ERROR, fromUri, toPath,
                        getString(R.string.download_failed, fromUri, reason));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both fields means a later cancel for this URL, arriving after the download
            // ended, matches nothing.
            synchronized (this.lock) {
                this.currentUri = null;
                this.cancelRequested = false;
            }
        }
    }

    private boolean isCancelRequested() {
        synchronized (this.lock) {
            return this.cancelRequested;
        }
    }

    /** "audio/mpeg" from "Audio/MPEG; charset=x"; null when there is no Content-Type. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        // For example, " Audio/MPEG ; charset=x" becomes "audio/mpeg", and "; charset=x" becomes
        // "", which is returned as null.
        type = type.trim().toLowerCase(Locale.ROOT);
        return (type.length() > 0) ? type : null;
    }

    private static boolean containsIgnoreCase(ArrayList<String> types, String type) {
        for (String candidate : types) {
            // Null entries are skipped, and entries are trimmed before comparing, so " audio/html
            // " still matches.
            if (candidate != null && candidate.trim().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    /**
     * ERROR_MESSAGE is added only for a non-null message, so DOWNLOADING and CANCELLED carry just
     * FROM_URI and TO_PATH.
     */
    private void broadcast(String action, String fromUri, String toPath, String errorMessage) {
        Intent intent = newBroadcast(action, fromUri, toPath);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
