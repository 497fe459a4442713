/*
 * Opens the first descriptor given and reads its tags through MediaMetadataRetriever in
 * doInBackground. The result, or null when anything failed, is passed from onPostExecute to the
 * callback.
 */
package com.galbevel.sholala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, from its descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        try (AssetFileDescriptor fd = fds[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length are needed because an asset descriptor can cover just a part of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
