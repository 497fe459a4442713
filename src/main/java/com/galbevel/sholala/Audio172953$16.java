package com.galbevel.sholala;

final class Audio172953$16 implements
TrackResolver.TrackCallback {

    final Audio172953 activity;
    final AudioItem item;

    Audio172953$16(Audio172953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(
            ResolvedTrack rt) {

        activity.showTrackInfo(item, rt);
    }

    @Override
    public final void onError(
            String html, int errorResId) {

        // Only codes -3 and -1 keep the returned HTML on the activity; any other code is ignored
        // here.
        switch (errorResId) {

        case -3:
        case -1:

            activity.lastBadHtml = html;
            break;
        }
    }
}
