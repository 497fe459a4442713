package com.galbevel.sholala;

final class Audio166162$17
        implements TrackInfoListener {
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
        Audio166162.access$5100(this.audio);
        this.audio.infoPath = this.item.path;
        // A null trackInfo clears title, artist and album, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            this.audio.infoTitle = trackInfo.title;
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
        } else {
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
        }
        // The comment is always cleared, because TrackInfo supplies none here.
        this.audio.infoComment = "";
        this.audio.infoName = this.item.name;
        Audio166162.access$4900(this.audio);
        // trackInfoShown is set before showDialog(2) is called.
        this.audio.trackInfoShown = true;
        Audio166162.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
