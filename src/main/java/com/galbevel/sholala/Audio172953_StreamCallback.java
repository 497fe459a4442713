/*
 * Passes the result of a live-stream lookup for one item back to the Audio172953 screen. A
 * resolved track goes to its showTrackInfo together with the item, and two of the error codes
 * store the failing uri in its lastBadHtml.
 */
package com.galbevel.sholala;

final class Audio172953_StreamCallback implements
TrackResolver.TrackCallback {

    final Audio172953 activity;
    final AudioItem item;

    Audio172953_StreamCallback(Audio172953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(
            ResolvedTrack track) {

        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(
            String uri, int code) {

        // Only codes -3 and -1 keep the uri on the activity; any other code is ignored
        // here.
        switch (code) {

        case -3:
        case -1:

            activity.lastBadHtml = uri;
            break;
        }
    }
}
