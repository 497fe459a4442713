package com.galbevel.sholala;

import android.widget.Toast;

final class Audio181366$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio181366 this$0;

    Audio181366$19(Audio181366 audio)
    {
    	this.this$0 = audio;
    }
}
