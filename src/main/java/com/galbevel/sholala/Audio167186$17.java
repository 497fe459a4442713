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
    public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
        // blank instead of null. The stream section is always blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (info == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoMenuItem();
        this.activity.showDialog(2);
    }
}
