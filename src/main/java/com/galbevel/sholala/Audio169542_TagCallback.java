/*
 * For the Audio169542 screen, refills all six info fields, taking the title from the tags when
 * they have a non-empty one. It opens dialog 2 after refreshing the views, with the menu item
 * reset after the flag is set.
 */
package com.galbevel.sholala;

/**
 * Fills the track info fields from item and trackInfo, then shows dialog 2.
 */
final class Audio169542_TagCallback implements InfoCallback {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542_TagCallback(Audio169542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The item's title is set first, so it stands whenever the tags give none.
        audio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and year. An empty or
        // missing tag title falls back to the playlist title.
        if(trackInfo != null)
        {
            if (trackInfo.title != null && trackInfo.title.length() > 0)
                audio.trackInfoTitle = trackInfo.title;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream section and the description never come from trackInfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoMenuItem();
        audio.showDialog(2);
    }
}
