package com.galbevel.sholala;

/**
 * Forwards the resolution result for a single AudioItem to audio18.
 */
final class ResolveCallback implements TrackResolver.TrackCallback {

    private final Audio185552 audio18;

    @Override
    public final void onResolved(ResolvedTrack track) {
        audio18.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String trackId, int reason) {
        // remember the track that could not be resolved for these reasons
        switch(reason) {
            // Only these two reasons record the failed track id. Any other reason is ignored.
            case -3:
            case -1:
                audio18.lastBadHtml = trackId;
                break;
        }
    }

    ResolveCallback(Audio185552 audio18, AudioItem item) {
        this.audio18 = audio18;
        this.item = item;
    }

    private final AudioItem item;
}
