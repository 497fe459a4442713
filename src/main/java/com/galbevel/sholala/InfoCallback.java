package com.galbevel.sholala;

/** Told the tags an AssetInfoTask or RemoteInfoTask read, on the main thread. */
public interface InfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
