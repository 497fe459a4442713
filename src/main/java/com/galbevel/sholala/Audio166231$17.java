package com.galbevel.sholala;

final class Audio166231$17 implements InfoCallback {
	
	final Audio166231 outer;
	
	final AudioItem item;
	
	Audio166231$17(Audio166231 playerReference, AudioItem item) {
		
		this.outer = playerReference;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and fills the info fields, blanking artist, album and genre when info is
	 * null. trackInfoLoaded is set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
			
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoMenuItem();
		outer.showDialog(2);
	}
}
