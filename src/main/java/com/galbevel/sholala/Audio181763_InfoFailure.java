/*
 * Runnable that closes dialog 3 on the Audio181763 screen and shows a long toast saying track info
 * is unavailable.
 */
package com.galbevel.sholala;

import android.widget.Toast;

final class Audio181763_InfoFailure implements Runnable {

	final Audio181763 owner;


	Audio181763_InfoFailure(Audio181763 parent) {
		this.owner = parent;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
