/*
 * Runnable that opens dialog 2 on the Audio181763 screen for an item whose details could not be
 * looked up.
 */
package com.galbevel.sholala;

final class Audio181763_InfoFallback implements Runnable {

	final Audio181763 owner;

	final AudioItem item;


	Audio181763_InfoFallback(Audio181763 parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback without looked-up details: only the item's title and description are filled in.
		// The rest is blanked before dialog 2.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoMenuItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed only after every field is set, and dialog 2 is opened last.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
