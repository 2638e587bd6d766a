/*
 * Downloads files over HTTP to local paths, one request at a time. Each step is reported as a
 * local broadcast named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. onStartCommand runs on the main thread and records every request in a shared queue before
 * IntentService hands it to the worker, and onHandleIntent downloads a request only if it is still
 * in that queue. A cancel removes matching queued requests there and, through the volatile current
 * and cancelCurrent fields, makes a running download stop at its next read. Every result carries
 * the source uri and the cache file name of its request.
 */
package com.TalmeMex.goodapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one file per request to the cache, reporting by local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Matched by EXTRA_FROM_URI, so every request with that uri, whether queued or running, is
     * cancelled.
     */
    static final String ACTION_CANCEL = "com.TalmeMex.goodapp.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.TalmeMex.goodapp.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.TalmeMex.goodapp.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.TalmeMex.goodapp.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.TalmeMex.goodapp.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.TalmeMex.goodapp.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.TalmeMex.goodapp.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.TalmeMex.goodapp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_OVERWRITE = "com.TalmeMex.goodapp.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.TalmeMex.goodapp.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.TalmeMex.goodapp.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.TalmeMex.goodapp.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.TalmeMex.goodapp.extra.ERROR_MESSAGE";

    private LocalBroadcastManager broadcaster;

    /** Requests not yet taken by the worker thread. */
    private final List<Intent> queue = Collections.synchronizedList(new ArrayList<Intent>());
    /** The request being downloaded, and whether it was cancelled. */
    private volatile Intent current;
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel drops the queued requests for its uri at once and stops a running one; the
        // cancel intent itself is still queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (queue) {
                for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                    final Intent request = it.next();
                    // A cancel without a uri matches nothing.
                    if (uri != null && uri.equals(request.getStringExtra(EXTRA_FROM_URI))) {
                        it.remove();
                        // Removed requests get their CANCELLED broadcast now, since they will
                        // never reach download.
                        broadcaster.sendBroadcast(result("CANCELLED", request));
                    }
                }
            }
            final Intent running = current;
            // The read loop in download checks this flag; the partial file is then deleted.
            if (running != null && uri != null && uri.equals(running.getStringExtra(EXTRA_FROM_URI)))
                cancelCurrent = true;
        } else if (intent != null) {
            queue.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Reset for each request, so a cancel aimed at the previous download does not carry over.
        cancelCurrent = false;
        current = intent;
        // Cancel intents and cancelled requests are not in the queue.
        if (intent != null && queue.remove(intent)) download(intent);
        current = null;
    }

    /** A broadcast with FROM_URI and AUDIO_CACHE_FILENAME of the request. */
    private Intent result(final String name, final Intent request) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendDownloaded(final Intent request) {
        final Intent intent = result("DOWNLOADED", request);
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // Autoplay extras are passed on only in DOWNLOADED results.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(final Intent request, final String message) {
        final Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void download(final Intent request) {
        final String uri = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        final File target = new File(toPath);
        // Downloads are written to a ".part" file, so a file at TO_PATH is complete.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // An existing complete file counts as downloaded, with no network access and no
            // DOWNLOADING broadcast.
            sendDownloaded(request);
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Allows 15 s to connect and 30 s between reads; a timeout raises an IOException,
            // which ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 404, ends with an ERROR like "HTTP 404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg" and the list must hold lowercase types; a missing
                // Content-Type or a missing list skips the check.
                final String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime)) {
                    sendError(request, "Unacceptable content type: " + mime);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case.
            final long total = Math.max(0, connection.getContentLength());

            final Intent downloading = result("DOWNLOADING", request);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            // Sent once the response is accepted and before any bytes are written.
            broadcaster.sendBroadcast(downloading);

            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                // Reads at most 16 KiB at a time.
                final byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel takes effect within one read or one
                    // read timeout, and the bytes just read are discarded.
                    if (cancelCurrent) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    final long now = System.currentTimeMillis();
                    // Progress is limited to one broadcast per 500 ms; a download that finishes
                    // faster sends none.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        final Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA_TO_PATH, toPath);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // Try-with-resources has already closed both streams here, so the part file can be
            // deleted.
            if (cancelCurrent) {
                part.delete();
                broadcaster.sendBroadcast(result("CANCELLED", request));
                return;
            }
            // The target exists here only when OVERWRITE was set or the file appeared in the
            // meantime; it is removed so the rename does not collide with it.
            if (target.exists())
                target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to rename " + part + " to " + target);
            sendDownloaded(request);
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, removes the partial file and sends ERROR
            // with the exception text.
            part.delete();
            sendError(request, e.toString());
        } finally {
            // The connection is closed on every path, including the early returns for a bad status
            // or type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
