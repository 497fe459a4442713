/*
 * Runs a MediaMetadataRetriever on the given uri and turns its tags into a TrackInfo through
 * readTags; onPostExecute passes the result, or null on failure, to the InfoCallback.
 */
package com.galbevel.sholala;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its uri.
 */
public class RemoteInfoTask extends TrackInfoLoader<String> {
    private final InfoCallback callback;

    public RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only uris[0] is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
