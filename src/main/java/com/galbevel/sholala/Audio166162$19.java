package com.galbevel.sholala;

import android.widget.Toast;

final class Audio166162$19
        implements Runnable {
    final Audio166162 audio;

    Audio166162$19(Audio166162 audio166162) {
        this.audio = audio166162;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
