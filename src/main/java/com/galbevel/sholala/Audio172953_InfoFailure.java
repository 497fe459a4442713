/*
 * Failure handler for the Audio172953 screen; it touches none of the screen's track-info fields or
 * showingTrackInfo, only its dialogs and a toast.
 */
package com.galbevel.sholala;

import android.widget.Toast;

final class Audio172953_InfoFailure implements
Runnable {

final Audio172953 activity;

Audio172953_InfoFailure(Audio172953 activity) {
    this.activity = activity;
}

/**
 * Dismisses dialog 3 and reports the failure in a long toast; dialog 2 is not shown.
 */
@Override
public final void run() {

    activity.removeDialog(3);

    Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
}
}
