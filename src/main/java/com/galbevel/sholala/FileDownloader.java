/*
 * IntentService queues start intents and handles them one by one on its worker thread.
 * onHandleIntent decides whether to fetch, download streams the response into the temporary file,
 * and that file is renamed over the target only once complete. CANCEL skips the queue in
 * onStartCommand and lands in the cancelled set, which the copy loop checks between buffers. Every
 * broadcast carries FROM_URI, so receivers can match it to their item.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, through a temporary file next
 * to it. Broadcasts DOWNLOADING, PROGRESS (bytes done and total, a total of -1 when unknown),
 * then DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE). A response
 * whose type is in UNACCEPTABLE_MIME_TYPES, such as an HTML page, is an error. The CANCEL action
 * stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.galbevel.sholala.FileDownloader.";
    private static final String EXTRA = "com.galbevel.sholala.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    /**
     * Written on the main thread and read on the worker, hence the synchronized set; a uri in it
     * stops that uri's running download at the next buffer.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, because the worker thread is busy with the download to cancel.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Recorded and returned at once, never queued.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Clears any earlier CANCEL for this uri, so a cancel that arrived before this download
        // began has no effect on it.
        cancelled.remove(uri);
        File target = new File(toPath);
        // Partial data goes only to the .tmp file, so the target never holds a half-written
        // download.
        File temp = new File(toPath + ".tmp");
        try {
            // An existing target is kept unless OVERWRITE is set; DOWNLOADED is still sent for it.
            if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                sendBroadcast(broadcast("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", toPath));
                if (!download(intent, uri, temp)) {
                    // A cancelled download leaves no temp file behind.
                    temp.delete();
                    sendBroadcast(broadcast("CANCELLED", uri));
                    return;
                }
                // A failed rename becomes an ERROR like any other I/O failure.
                if (!temp.renameTo(target))
                    throw new IOException("Unable to write " + toPath);
            }
            sendBroadcast(broadcast("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {
            // Only IOException is caught here; the partial temp file is removed before ERROR goes
            // out.
            temp.delete();
            sendBroadcast(broadcast("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Copies the response into temp; false when the download was cancelled. */
    private boolean download(Intent intent, String uri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Accept is sent only when the caller gives one.
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any 4xx or 5xx code becomes an ERROR naming the
            // code.
            if (connection.getResponseCode() >= 400)
                throw new IOException(uri + ": HTTP " + connection.getResponseCode());
            // Only the media type counts: "text/html; charset=utf-8" becomes "text/html", and a
            // missing header gives an empty type.
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The comparison is exact, case included.
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(uri + ": not an audio file (" + type + ")");
            // -1 when the server sends no length, which also means done == total below never
            // holds.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                // Reads until the stream returns -1 or 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write; remove() uses up the request, so it cancels only
                    // once.
                    if (cancelled.remove(uri))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // The first buffer always reports, since lastReport starts at 0; after that
                    // one report per 250 ms, plus one for the final buffer when the total is
                    // known. Example: a 16384-byte file reports once.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        sendBroadcast(broadcast("PROGRESS", uri).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            // Runs on success, cancel and error alike.
            connection.disconnect();
        }
    }

    private Intent broadcast(String name, String uri) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra(EXTRA + "FROM_URI", uri);
    }
}
