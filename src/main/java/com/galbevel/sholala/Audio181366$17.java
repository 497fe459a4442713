package com.galbevel.sholala;

final class Audio181366$17 implements InfoCallback {

	final AudioItem item;
	final Audio181366 this$0;

	Audio181366$17(Audio181366 audio, AudioItem audioitem) {
		this.this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // With no track info the dialog still opens, showing the item's title and description and
        // blank artist, album and year.
        if (trackinfo != null)
        {
            // A missing or empty tag title falls back to the playlist title.
            if (trackinfo.title != null && trackinfo.title.length() > 0)
                this$0.trackInfoTitle = trackinfo.title;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are refreshed after every field is set and before dialog 2 opens.
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoMenuItem();
        this$0.showDialog(2);
    }
}
