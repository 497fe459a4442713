/*
 * Receives the tags read for one item and replaces the activity's track-info fields with them.
 * Dialog 3 is dismissed first; the fields are then cleared, filled and pushed to the views before
 * dialog 2 opens. This order keeps the dialog from showing an earlier track's text.
 */
package com.galbevel.sholala;

/**
 * Dismisses dialog 3, then fills the activity's track-info fields for the captured item and shows
 * dialog 2.
 */
final class Podcast24619_TagCallback implements InfoCallback {
    final Podcast24619 podcast;
    final AudioItem item;

    Podcast24619_TagCallback(Podcast24619 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // With no info, artist, album and year become empty strings so no earlier track's values
        // remain. Title and description always come from the item.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always blanked here, so a stream title from an earlier lookup never shows for a tagged
        // file.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.resetTrackInfoMenuItem();
        this.podcast.showDialog(2);
    }
}
