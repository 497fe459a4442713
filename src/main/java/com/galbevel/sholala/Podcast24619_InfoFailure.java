/*
 * Runnable for a failed track-info lookup: it closes the progress dialog and shows a message,
 * leaving the info fields and dialog 2 untouched.
 */
package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info can't be
 * fetched.
 */
final class Podcast24619_InfoFailure implements Runnable {
    final Podcast24619 podcast;

    Podcast24619_InfoFailure(Podcast24619 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
