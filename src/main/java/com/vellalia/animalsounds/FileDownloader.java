/*
 * Runs each download request on IntentService's single worker thread, streaming the HTTP body into
 * a .part file beside TO_PATH and renaming it only when complete. The target therefore never holds
 * a partial file. onStartCommand records a cancel request's time, keyed by uri, on the main thread
 * as soon as it arrives. The worker compares that time with the request's TIMESTAMP before
 * starting, after every chunk and before the rename. Every broadcast copies the request's extras,
 * so listeners can match it by FROM_URI; failures arrive as ERROR with an ERROR_MESSAGE extra.
 */
package com.vellalia.animalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and tells how it goes in the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, which carry the request's
 * extras. A CANCEL request stops the downloads of its uri that were asked for before it, queued
 * or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.vellalia.animalsounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.vellalia.animalsounds.FileDownloader.broadcast.";
    private static final String EXTRA = "com.vellalia.animalsounds.extra.";

    /** The time of the latest cancel request of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken at once, so that it reaches a download that is queued or running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded here rather than in onHandleIntent, because that method would see the
            // cancel only after the earlier queued and running downloads had finished; a cancel
            // without a TIMESTAMP counts from now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so its queued copy has nothing left
        // to do.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A request cancelled while it waited in the queue ends with CANCELLED and never opens a
        // connection.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a sibling .part file keeps a failed or cancelled download from leaving a
        // truncated target.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200, including other 2xx codes, ends the request with an ERROR naming
            // the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: a header such as text/HTML; charset=utf-8 becomes
            // text/html, so the list entries must be lowercase to match.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type: " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on
            // unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read, so a cancel takes effect after at most one more
                    // 8192-byte read, and that chunk is not written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast(new Intent().putExtras(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // Checked again after the loop so that a cancel arriving after the last chunk still
            // discards the file instead of announcing DOWNLOADED.
            if (isCancelled(intent)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                error(intent, "Cannot write " + target);
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether a cancel request of the download's uri came after the download was asked for. */
    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a request stamped 1000 is cancelled by a cancel at 1000 or 1500, but a new
        // request for the same uri stamped 2000 is not; a request without TIMESTAMP counts as 0,
        // so any recorded cancel of its uri stops it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private void error(Intent request, String message) {
        // The extras are copied into a fresh intent, so the request's own intent never gets the
        // ERROR_MESSAGE extra.
        broadcast(new Intent().putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
