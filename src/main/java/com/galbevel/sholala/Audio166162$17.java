package com.galbevel.sholala;

final class Audio166162$17
        implements InfoCallback {
    final Audio166162 audio;
    final AudioItem item;

    Audio166162$17(Audio166162 audio166162, AudioItem item) {
        this.audio = audio166162;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the info fields are refilled and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream section is always cleared, because TrackInfo supplies none here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // showingTrackInfo is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoMenuItem();
        this.audio.showDialog(2);
    }
}
