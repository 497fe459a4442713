package com.galbevel.sholala;

final class InfoCallbackImpl implements InfoCallback {

    private final Audio185552 audio;

    InfoCallbackImpl(Audio185552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Runs whether or not info is null. A null info leaves artist, album and year as empty strings, and
     * dialog 2 is shown in both cases.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set after refreshTrackInfoViews(), as in TrackInfoRunnable.
        audio.showingTrackInfo = true;
        audio.resetTrackInfoMenuItem();
        audio.showDialog(2);
    }
}
