package com.galbevel.sholala;

final class Audio166162$18
        implements Runnable {
    final Audio166162 audio;
    final AudioItem item;

    Audio166162$18(Audio166162 audio166162, AudioItem item) {
        this.audio = audio166162;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.resetTrackInfoMenuItem();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
