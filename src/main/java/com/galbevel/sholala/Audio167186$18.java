package com.galbevel.sholala;

final class Audio167186$18 implements Runnable {
    
    private final Audio167186 activity;
    private final AudioItem item;
    
    Audio167186$18(Audio167186 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Used when no track info is available: only the title and description are filled in, and every
        // other field is blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.resetTrackInfoMenuItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
