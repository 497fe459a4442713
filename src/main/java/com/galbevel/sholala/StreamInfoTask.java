/*
 * Resolves what a live stream plays by fetching a status page beside it. doInBackground keeps the
 * uri and an error code in fields, and onPostExecute reports them on the main thread: it calls
 * onError first when the code is non-zero, and calls onResolved every time. An AsyncTask executes
 * only once, so errorCode starts at 0 and only the failure paths set it.
 */
package com.galbevel.sholala;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's host and port, and hands the
 * ResolvedTrack in it to the callback. On failure the callback hears onError with the uri and a
 * code, then onResolved(null).
 */
public class StreamInfoTask extends TrackInfoLoader<String> {
    private final TrackResolver.TrackCallback callback;
    private String uri;
    private int errorCode;

    public StreamInfoTask(TrackResolver.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        HttpURLConnection connection = null;
        try {
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Any status of 400 or above counts as no page, and the body is not read.
            if (connection.getResponseCode() >= 400) {
                errorCode = -1;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            // A page that parses to no track still returns null, flagged -3 so the callback can
            // tell it apart from a network failure.
            ResolvedTrack track = ResolvedTrack.parse(body.toString("UTF-8"));
            if (track == null)
                errorCode = -3;
            return track;
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object track) {
        if (errorCode != 0)
            callback.onError(uri, errorCode);
        callback.onResolved((ResolvedTrack) track);
    }
}
