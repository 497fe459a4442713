package com.galbevel.sholala;

final class Audio166231$18 implements Runnable {
	
	final Audio166231 outer;
	
	final AudioItem item;
	
	Audio166231$18(Audio166231 playerReference, AudioItem item) {
		
		this.outer = playerReference;
		this.item = item;
	}

	/**
	 * Handles the case with no track info: the fields come from the item alone. access$5300 runs
	 * before the fields are set here, unlike in the info callback.
	 */
	@Override
	public final void run() {
			
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoMenuItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
