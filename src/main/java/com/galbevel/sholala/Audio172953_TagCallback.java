/*
 * Fills the Audio172953 screen's track-info fields from tag data read for one item and then opens
 * dialog 2. The item supplies the title and description, and the tags supply artist, album and
 * year when there are any.
 */
package com.galbevel.sholala;

final class Audio172953_TagCallback
implements
InfoCallback {

final Audio172953 activity;
final AudioItem item;

Audio172953_TagCallback(Audio172953 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

/**
 * Without track info, artist, album and year are blanked so values from an earlier track are not
 * carried over. Every field is assigned before showDialog(2).
 */
@Override
public final void onTrackInfo(
        TrackInfo trackInfo) {

    activity.removeDialog(3);

    activity.clearTrackInfo();

    // The tag's own title is never read here, so the item's title is always the one shown.
    activity.trackInfoTitle = item.title;

    if (trackInfo != null) {

        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    }
    else {

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.refreshTrackInfoViews();

    // The flag is set before the menu item is reset and dialog 2 is requested.
    activity.showingTrackInfo = true;

    activity.resetTrackInfoMenuItem();
    activity.showDialog(2);
}
}
