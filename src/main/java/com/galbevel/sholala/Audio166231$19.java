package com.galbevel.sholala;

import android.widget.Toast;

final class Audio166231$19 implements Runnable {
	
	final Audio166231 outer;
	
	Audio166231$19(Audio166231 playerReference) {
		
		this.outer = playerReference;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		// Closes dialog 3 and shows a long toast; duration 1 is LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
