package com.galbevel.sholala;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    private final Audio185552 audio18;

    UnableToGetInfoRunnable(Audio185552 audio18) {
        this.audio18 = audio18;
    }

    /**
     * Only dismisses dialog 3 and shows a long toast; no track fields change.
     */
    @Override
    public final void run() {
        audio18.removeDialog(3);
        Toast.makeText(audio18, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
