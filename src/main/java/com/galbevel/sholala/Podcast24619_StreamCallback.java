/*
 * Handles a stream-status lookup for one captured item. A result goes straight to the activity's
 * showTrackInfo together with that item. An error shows nothing and changes no dialog state; for
 * some codes it only records the uri in lastBadHtml.
 */
package com.galbevel.sholala;

/**
 * Passes a resolved track for the captured item to the activity'uri track-info display.
 */
final class Podcast24619_StreamCallback implements TrackResolver.TrackCallback {
    final Podcast24619 podcast;
    final AudioItem item;

    Podcast24619_StreamCallback(Podcast24619 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        this.podcast.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri in lastBadHtml. Every other error code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = uri;
                break;
        }
    }
}
