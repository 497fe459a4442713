package com.galbevel.sholala;

final class InfoCallbackImpl implements InfoCallback {

    private final Audio185552 audio18;

    InfoCallbackImpl(Audio185552 audio18, AudioItem item) {
        this.audio18 = audio18;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Runs whether or not info is null. A null info leaves artist, album and year as empty strings, and
     * dialog 2 is shown in both cases.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio18.removeDialog(3);
        audio18.clearTrackInfo();
        audio18.trackInfoTitle = item.title;
        if (info != null) {
            audio18.trackInfoArtist = info.artist;
            audio18.trackInfoAlbum = info.album;
            audio18.trackInfoYear = info.year;
        } else {
            audio18.trackInfoArtist = "";
            audio18.trackInfoAlbum = "";
            audio18.trackInfoYear = "";
        }
        audio18.trackInfoShoutcast = "";
        audio18.trackInfoDescription = item.description;
        audio18.refreshTrackInfoViews();
        // Set after refreshTrackInfoViews(), as in TrackInfoRunnable.
        audio18.showingTrackInfo = true;
        audio18.resetTrackInfoMenuItem();
        audio18.showDialog(2);
    }
}
