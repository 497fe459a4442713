package com.galbevel.sholala;

/**
 * Passes the loaded playlist for the item to the player. Messages are kept as the last error only
 * for modes -3 and -1.
 */
final class Audio166231$16 implements TrackResolver.TrackCallback {
	
	final Audio166231 outer;
	
	final AudioItem item;
	
	Audio166231$16(Audio166231 playerReference, AudioItem item) {
		
		this.outer = playerReference;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack lp) {
		
		outer.showTrackInfo(item, lp);
	}

	@Override
	public final void onError(String msg, int mode) {
		
		switch (mode) {
		case -3:
		case -1:
			outer.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}
}
