/*
 * Runnable that opens dialog 2 on the Audio181366 screen for an item whose details could not be
 * looked up, so the dialog is filled from the item alone.
 */
package com.galbevel.sholala;

final class Audio181366_InfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // This is the same fallback as the null branch in Audio181366_TagCallback: the title and
        // description are kept and everything else is blank.
        audio.removeDialog(3);
        // The screen's track-info state is cleared and its menu item reset before any field is
        // written.
        audio.clearTrackInfo();
        audio.resetTrackInfoMenuItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed after all fields are set and before dialog 2 opens.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio181366 audio;

    Audio181366_InfoFallback(Audio181366 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
}
