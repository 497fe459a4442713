package com.galbevel.sholala;

/**
 * Callback for resolving the track of item.
 */
final class Audio169542$16 implements TrackResolver.TrackCallback {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542$16(Audio169542 audio_169542, AudioItem list) {
        audio = audio_169542;
        item = list;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 keep the message; every other code is dropped.
        switch(code) {
            case -1:
            case -3:
                this.audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack)
    {
        audio.showTrackInfo(item, resolvedtrack);
    }
}
