package com.galbevel.sholala;

final class Audio167186$17 implements InfoCallback {
    
    private final Audio167186 activity;
    private final AudioItem item;
    
    Audio167186$17(Audio167186 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and genre
        // blank instead of null. The comment is always blank.
        this.activity.removeDialog(3);
        Audio167186.access$5100(this.activity);
        this.activity.infoTitle = this.item.title;
        if (info == null) {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        } else {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio167186.access$4900(this.activity);
        // Set before showDialog(2) is called.
        this.activity.showingInfo = true;
        Audio167186.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
