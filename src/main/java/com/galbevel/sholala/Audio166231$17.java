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
		Audio166231.access$5100(outer);
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		Audio166231.access$4900(outer);
		outer.trackInfoLoaded = true;
		Audio166231.access$5300(outer);
		outer.showDialog(2);
	}
}
