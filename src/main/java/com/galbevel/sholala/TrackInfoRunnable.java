package com.galbevel.sholala;

final class TrackInfoRunnable implements Runnable {

    private final Audio185552 audio18;

    TrackInfoRunnable(Audio185552 audio18, AudioItem item) {
        this.audio18 = audio18;
        this.item = item;
    }

    private final AudioItem item;

    /**
     * Ends in the same state as InfoCallbackImpl with null info: all URL fields are cleared and
     * dialog 2 is shown.
     */
    @Override
    public final void run() {
        audio18.removeDialog(3);
        audio18.detachFromTrackInfoProgressDialog();
        audio18.resetTrackInfoMenuItem();
        audio18.unknownDownloadId = item.id;
        audio18.relativeUrl = "";
        audio18.context = "";
        audio18.absoluteUrl = "";
        audio18.downloadURL = "";
        audio18.downloadId = item.downloadId;
        audio18.refreshTrackInfo();
        audio18.flag = true;
        audio18.showDialog(2);
    }
}
