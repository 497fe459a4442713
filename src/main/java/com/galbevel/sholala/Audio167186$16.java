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
    public void onFailed(String s, int i) {
        // Case 0xFFFFFFFF has no break and falls into 0xFFFFFFFD, so both codes record the
        // message. Other codes are ignored.
        switch(i) {
            case 0xFFFFFFFF: {
            }
            case 0xFFFFFFFD: {
                this.activity.lastError = s;
            }
        }
    }
    
    @Override
    public void onLoaded(ResolvedTrack track) {
        Audio167186.access$3100(this.activity, this.item, track);
    }
}
