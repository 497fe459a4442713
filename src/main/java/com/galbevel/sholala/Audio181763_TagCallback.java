/*
 * Fills the Audio181763 screen's track-info fields from tag data read for one item, then opens
 * dialog 2. The title and description always come from the item, and the tags supply only artist,
 * album and year.
 */
package com.galbevel.sholala;

final class Audio181763_TagCallback implements InfoCallback {

	final Audio181763 owner;

	final AudioItem item;


	Audio181763_TagCallback(Audio181763 parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The tag's own title is never used, so the item's title is always shown.
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks the fields so values from an earlier track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, since this path carries no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The views are refreshed once every field is set, before dialog 2 opens.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoMenuItem();
		owner.showDialog(2);
	}

}
