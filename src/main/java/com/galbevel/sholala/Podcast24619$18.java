package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) when track info can't be
 * fetched.
 */
final class Podcast24619$18 implements Runnable {
    final Podcast24619 podcast;

    Podcast24619$18(Podcast24619 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
