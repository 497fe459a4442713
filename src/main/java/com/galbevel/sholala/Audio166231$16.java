package com.galbevel.sholala;

/**
 * Passes the loaded playlist for the item to the player. Messages are kept as the last error only
 * for modes -3 and -1.
 */
final class Audio166231$16 implements PlaylistLoader.ResultListener {
	
	final Audio166231 outer;
	
	final AudioItem item;
	
	Audio166231$16(Audio166231 playerReference, AudioItem item) {
		
		this.outer = playerReference;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist lp) {
		
		Audio166231.access$3100(outer, item, lp);
	}

	@Override
	public final void onMessage(String msg, int mode) {
		
		switch (mode) {
		case -3:
		case -1:
			outer.lastErrorMessage = msg;
			break;
		default:
			break;
		}
	}
}
