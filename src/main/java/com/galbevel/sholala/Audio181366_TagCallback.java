/*
 * Fills the Audio181366 screen's track-info fields from tag data read for one item, then opens
 * dialog 2. The item supplies the description and the default title, and artist, album and year
 * come only from the tags.
 */
package com.galbevel.sholala;

final class Audio181366_TagCallback implements InfoCallback {

	final AudioItem item;
	final Audio181366 audio;

	Audio181366_TagCallback(Audio181366 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the screen's lookup state is cleared before any field is
        // written.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no track info the dialog still opens, showing the item's title and description and
        // blank artist, album and year.
        if (trackinfo != null)
        {
            // A missing or empty tag title falls back to the playlist title.
            if (trackinfo.title != null && trackinfo.title.length() > 0)
                audio.trackInfoTitle = trackinfo.title;
            // Tag values are copied as they are, so a null artist, album or year stays null and
            // its section is hidden.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This field is always cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed after every field is set and before dialog 2 opens.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoMenuItem();
        audio.showDialog(2);
    }
}
