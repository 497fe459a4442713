package com.galbevel.sholala;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets every call go
 * on. startWithAd runs the launcher at once, as it would once an ad was closed.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void startWithAd(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}
