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
		Audio166231.access$5100(outer);
		Audio166231.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		Audio166231.access$4900(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
