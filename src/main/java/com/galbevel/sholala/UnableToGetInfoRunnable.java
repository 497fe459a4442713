/*
 * Runnable that removes dialog 3 from the given Audio185552 screen, then shows a long toast saying
 * track info could not be retrieved.
 */
package com.galbevel.sholala;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    private final Audio185552 audio;

    UnableToGetInfoRunnable(Audio185552 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
