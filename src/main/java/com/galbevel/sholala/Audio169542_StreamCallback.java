/*
 * Carries the Audio169542 screen and the requested item. A resolved track reaches showTrackInfo
 * together with its item, and a failure with code -1 or -3 leaves its uri in the screen's
 * lastBadHtml.
 */
package com.galbevel.sholala;

/**
 * Callback for resolving the track of item.
 */
final class Audio169542_StreamCallback implements TrackResolver.TrackCallback {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542_StreamCallback(Audio169542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -1 and -3 keep the uri; every other code is dropped.
        switch(code) {
            case -1:
            case -3:
                this.audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        audio.showTrackInfo(item, track);
    }
}
