/*
 * Gives the track info tasks one AsyncTask base with a free parameter type and an Object result.
 * It also supplies readTags, which turns a prepared MediaMetadataRetriever into a TrackInfo and
 * frees the retriever.
 */
package com.galbevel.sholala;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the main thread. The result reaches the
 * callback in onPostExecute, so after cancel(true) none arrives.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {

    /** The tags that retriever holds, read after setDataSource; it is released here. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            // Each extractMetadata call yields null for a tag the file lacks, and TrackInfo keeps
            // that null.
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            try {
                // Release runs even when a read throws, and its own failure is swallowed so it
                // cannot replace the result or the first exception.
                retriever.release();
            } catch (java.io.IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }
}
