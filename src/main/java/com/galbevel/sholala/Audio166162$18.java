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
        Audio166162.access$5100(this.audio);
        Audio166162.access$5300(this.audio);
        this.audio.infoPath = this.item.path;
        this.audio.infoTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoComment = "";
        this.audio.infoName = this.item.name;
        Audio166162.access$4900(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
