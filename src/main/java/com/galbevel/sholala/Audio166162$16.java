package com.galbevel.sholala;

/**
 * Listener that passes a resolved stream back to the Audio166162 instance, together with the item
 * it was requested for.
 */
final class Audio166162$16
        implements TrackResolver.TrackCallback {
    final Audio166162 audio;
    final AudioItem item;

    Audio166162$16(Audio166162 audio166162, AudioItem item) {
        this.audio = audio166162;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack loadedPlaylist) {
        this.audio.showTrackInfo(this.item, loadedPlaylist);
    }

    @Override
    public final void onError(String string2, int n) {
        // Only codes -1 and -3 update lastBadHtml. All other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.audio.lastBadHtml = string2;
                return;
            }
        }
    }
}
