/*
 * Keeps an activity and an intent until run() is called, then starts that intent from that
 * activity; each call of run starts it again.
 */
package com.galbevel.sholala;

import android.app.Activity;
import android.content.Intent;

/**
 * A startActivity call kept for later, so that AdManager.startWithAd can run it when its ad is done.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
