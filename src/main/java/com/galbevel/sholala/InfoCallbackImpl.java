package com.galbevel.sholala;

final class InfoCallbackImpl implements InfoCallback {

    private final Audio185552 audio18;

    InfoCallbackImpl(Audio185552 audio18, AudioItem item) {
        this.audio18 = audio18;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Runs whether or not info is null. A null info leaves the URL fields as empty strings, and
     * dialog 2 is shown in both cases.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio18.removeDialog(3);
        audio18.detachFromTrackInfoProgressDialog();
        audio18.unknownDownloadId = item.id;
        if (info != null) {
            audio18.relativeUrl = info.relativeUrl;
            audio18.context = info.context;
            audio18.absoluteUrl = info.absoluteUrl;
        } else {
            audio18.relativeUrl = "";
            audio18.context = "";
            audio18.absoluteUrl = "";
        }
        audio18.downloadURL = "";
        audio18.downloadId = item.downloadId;
        audio18.refreshTrackInfo();
        // Set after refreshTrackInfo(), as in TrackInfoRunnable.
        audio18.flag = true;
        audio18.resetTrackInfoMenuItem();
        audio18.showDialog(2);
    }
}
