package com.galbevel.sholala;

final class TrackInfoRunnable implements Runnable {

    private final Audio185552 audio18;

    TrackInfoRunnable(Audio185552 audio18, AudioItem item) {
        this.audio18 = audio18;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Ends in the same state as InfoCallbackImpl with null info: artist, album, year and the stream section are cleared and
     * dialog 2 is shown.
     */
    @Override
    public final void run() {
        audio18.removeDialog(3);
        audio18.clearTrackInfo();
        audio18.resetTrackInfoMenuItem();
        audio18.trackInfoTitle = item.title;
        audio18.trackInfoArtist = "";
        audio18.trackInfoAlbum = "";
        audio18.trackInfoYear = "";
        audio18.trackInfoShoutcast = "";
        audio18.trackInfoDescription = item.description;
        audio18.refreshTrackInfoViews();
        audio18.showingTrackInfo = true;
        audio18.showDialog(2);
    }
}
