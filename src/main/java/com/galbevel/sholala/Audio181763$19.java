package com.galbevel.sholala;

import android.widget.Toast;

final class Audio181763$19 implements Runnable {

	final Audio181763 owner;


	Audio181763$19(Audio181763 parent) {
		this.owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
