package com.galbevel.sholala;

final class TrackInfoRunnable implements Runnable {

    private final Audio185552 audio;

    TrackInfoRunnable(Audio185552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Ends in the same state as InfoCallbackImpl with null info: artist, album, year and the stream section are cleared and
     * dialog 2 is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetTrackInfoMenuItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
