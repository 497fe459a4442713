package com.galbevel.sholala;

/**
 * Used when no track info is available: title and URL from item, other fields blank.
 */
final class Audio169542$18 implements Runnable {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542$18(Audio169542 audio_169542, AudioItem list) {
        audio = audio_169542;
        item = list;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio169542.access$5100(audio);
        Audio169542.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio169542.access$4900(audio);
        audio.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog opens.
        audio.showDialog(2);
    }
}
