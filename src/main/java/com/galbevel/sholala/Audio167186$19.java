package com.galbevel.sholala;

import android.widget.Toast;

final class Audio167186$19 implements Runnable {
    
    private final Audio167186 activity;
    
    Audio167186$19(Audio167186 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Dialog 3 is removed first so it does not stay up behind the long toast.
        this.activity.removeDialog(3);
        Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
