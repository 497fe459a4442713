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
        // Used when no track info is available: only the title and URL are filled in, and every
        // other field is blank.
        this.activity.removeDialog(3);
        Audio167186.access$5100(this.activity);
        Audio167186.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio167186.access$4900(this.activity);
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
