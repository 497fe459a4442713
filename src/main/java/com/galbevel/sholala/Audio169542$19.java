package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio169542$19 implements Runnable {
    final Audio169542 audio;

    Audio169542$19(Audio169542 audio_169542) {
        audio = audio_169542;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
