package com.galbevel.sholala;

/**
 * Fills the track info fields from item and trackinfo, then shows dialog 2.
 */
final class Audio169542$17 implements InfoCallback {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542$17(Audio169542 audio_169542, AudioItem list) {
        audio = audio_169542;
        item = list;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null trackinfo gives empty strings, not nulls, for artist, album and year. An empty or
        // missing tag title falls back to the playlist title.
        if(trackinfo != null)
        {
            if (trackinfo.title != null && trackinfo.title.length() > 0)
                audio.trackInfoTitle = trackinfo.title;
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream section and the description never come from trackinfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoMenuItem();
        audio.showDialog(2);
    }
}
