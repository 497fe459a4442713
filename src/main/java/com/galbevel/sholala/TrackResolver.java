package com.galbevel.sholala;

/**
 * Looks up what a live stream is playing.
 */
public interface TrackResolver {

    /** Told the result of a StreamInfoTask on the main thread. */
    interface TrackCallback {
        /** The stream's status, or null when there is none; follows every onError. */
        void onResolved(ResolvedTrack track);

        /**
         * The status page of uri failed: -1 when the server has no such page, -2 when it could
         * not be reached, -3 when the page could not be read.
         */
        void onError(String uri, int code);
    }
}
