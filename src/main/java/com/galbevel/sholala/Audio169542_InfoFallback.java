/*
 * For the Audio169542 screen, clears and refills the six track-info fields from the item alone. It
 * resets the menu item right after clearing, refreshes the views and then opens dialog 2.
 */
package com.galbevel.sholala;

/**
 * Used when no track info is available: title and description from item, other fields blank.
 */
final class Audio169542_InfoFallback implements Runnable {
    final Audio169542 audio;
    final AudioItem item;

    Audio169542_InfoFallback(Audio169542 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes first so it does not remain under dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetTrackInfoMenuItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog opens.
        audio.showDialog(2);
    }
}
