/*
 * Opens the track-info dialog for an item when no lookup result is available. It dismisses dialog
 * 3, clears and resets the activity's info state, and fills the fields with blanks for everything
 * the item lacks. It refreshes the views before setting showingTrackInfo and showing dialog 2, so
 * the dialog never opens on old text.
 */
package com.galbevel.sholala;

/**
 * Shows the track-info dialog without any lookup result. Only the title and description come from
 * the item, and every other field is blanked.
 */
final class Podcast24619_InfoFallback implements Runnable {
    final Podcast24619 podcast;
    final AudioItem item;

    Podcast24619_InfoFallback(Podcast24619 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.resetTrackInfoMenuItem();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
