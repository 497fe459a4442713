/*
 * Fallback for the Audio172953 screen when no tags are available. It clears and refills the info
 * fields from the item, resets the menu item, refreshes the views and opens dialog 2.
 */
package com.galbevel.sholala;

final class Audio172953_InfoFallback implements
Runnable {

final Audio172953 activity;
final AudioItem item;

Audio172953_InfoFallback(Audio172953 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

/**
 * Only title and description come from the item. The other fields are blanked so that values from
 * an earlier track are not shown.
 */
@Override
public final void run() {

    activity.removeDialog(3);

    activity.clearTrackInfo();

    activity.resetTrackInfoMenuItem();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // The refresh comes before the flag and the dialog so that dialog 2 shows the new values.
    activity.refreshTrackInfoViews();

    activity.showingTrackInfo = true;

    activity.showDialog(2);
}
}
