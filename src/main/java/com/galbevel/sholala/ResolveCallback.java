package com.galbevel.sholala;

/**
 * Forwards the resolution result for a single AudioItem to the Audio185552 screen.
 */
final class ResolveCallback implements TrackResolver.TrackCallback {

    private final Audio185552 audio;

    @Override
    public final void onResolved(ResolvedTrack track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String uri, int code) {
        // remember the track that could not be resolved with these codes
        switch(code) {
            // Only these two codes record the failed uri. Any other code is ignored.
            case -3:
            case -1:
                audio.lastBadHtml = uri;
                break;
        }
    }

    ResolveCallback(Audio185552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final AudioItem item;
}
