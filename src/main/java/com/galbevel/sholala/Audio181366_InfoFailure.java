/*
 * Runnable that closes dialog 3 on the Audio181366 screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.galbevel.sholala;

import android.widget.Toast;

final class Audio181366_InfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio181366 audio;

    Audio181366_InfoFailure(Audio181366 audio)
    {
    	this.audio = audio;
    }
}
