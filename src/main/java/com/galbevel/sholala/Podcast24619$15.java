package com.galbevel.sholala;

/**
 * Passes a resolved track for the captured item to the activity's track-info display.
 */
final class Podcast24619$15 implements TrackResolver.TrackCallback {
    final Podcast24619 podcast;
    final /* synthetic */ AudioItem val$item;

    Podcast24619$15(Podcast24619 podcast2, AudioItem audioItem) {
        this.podcast = podcast2;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        this.podcast.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onError(String s, int status) {
        // Only statuses -3 and -1 keep the message in lastBadHtml. Every other error status is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = s;
                break;
        }
    }
}
