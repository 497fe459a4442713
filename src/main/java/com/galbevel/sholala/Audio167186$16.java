package com.galbevel.sholala;

final class Audio167186$16 implements TrackResolver.TrackCallback {
    
    private final Audio167186 activity;
    private final AudioItem item;
    
    Audio167186$16(Audio167186 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onError(String s, int i) {
        // Case 0xFFFFFFFF has no break and falls into 0xFFFFFFFD, so both codes record the
        // message. Other codes are ignored.
        switch(i) {
            case 0xFFFFFFFF: {
            }
            case 0xFFFFFFFD: {
                this.activity.lastBadHtml = s;
            }
        }
    }
    
    @Override
    public void onResolved(ResolvedTrack track) {
        this.activity.showTrackInfo(this.item, track);
    }
}
