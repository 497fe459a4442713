/*
 * Runs on the Audio169542 screen and leaves its info fields and showingTrackInfo as they were,
 * removing dialog 3 before the long toast appears.
 */
package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio169542_InfoFailure implements Runnable {
    final Audio169542 audio;

    Audio169542_InfoFailure(Audio169542 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
