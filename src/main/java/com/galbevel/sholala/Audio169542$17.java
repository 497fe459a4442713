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
        Audio169542.access$5100(audio);
        audio.infoTitle = item.title;
        // A null trackinfo gives empty strings, not nulls, for artist, album and genre.
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Comment and URL never come from trackinfo.
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio169542.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio169542.access$5300(audio);
        audio.showDialog(2);
    }
}
