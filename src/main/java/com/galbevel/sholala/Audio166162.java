/*
 * Binds the audio list screen to Audio166162_PlaylistManager and supplies four track-info
 * handlers, each holding this screen and, where needed, the item asked about. The stream callback
 * passes a resolved track to showTrackInfo or records an error uri. The tag callback and the
 * fallback both close dialog 3, refill the trackInfo fields and open dialog 2, while the failure
 * path closes dialog 3 and only shows a toast. Each writes straight into the fields of the screen
 * it was created for.
 */
package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Audio player screen for the playlist that Audio166162_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through the nested callbacks below.
 */
public class Audio166162 extends AudioListScreen {

    public Audio166162() {
        super("Audio166162", R.string.Audio166162_activity_title, R.array.Audio166162_track_files, R.array.Audio166162_track_titles,
              R.array.Audio166162_track_descriptions, R.array.Audio166162_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio166162_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio166162_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio166162_PlaylistManager.isLoading(this);
    }

    @Override
    protected TrackResolver.TrackCallback newStreamCallback(AudioItem item) {
        // Each factory makes a fresh object bound to this screen, and the item-taking ones also to
        // the given item, so a late answer still fills in the item it was made for.
        return new StreamCallback(this, item);
    }

    @Override
    protected InfoCallback newTagCallback(AudioItem item) {
        return new TagCallback(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new InfoFallback(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new InfoFailure(this);
    }

    /**
     * Listener that passes a resolved stream back to the Audio166162 instance, together with the item
     * it was requested for.
     */
    static final class StreamCallback
            implements TrackResolver.TrackCallback {
        final Audio166162 audio;
        final AudioItem item;

        StreamCallback(Audio166162 audio166162, AudioItem item) {
            this.audio = audio166162;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            // The item is kept from construction, since onResolved only receives the track.
            this.audio.showTrackInfo(this.item, track);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -1 and -3 update lastBadHtml. All other codes are ignored.
            switch (code) {
                case -1:
                case -3: {
                    // Returning here and falling out of the switch for other codes have the same
                    // effect: code -2, for example, leaves lastBadHtml as it was.
                    this.audio.lastBadHtml = uri;
                    return;
                }
            }
        }
    }

    /**
     * Fills title and description from the item and artist, album and year from the tags; any
     * title in the tags is ignored here.
     */
    static final class TagCallback
            implements InfoCallback {
        final Audio166162 audio;
        final AudioItem item;

        TagCallback(Audio166162 audio166162, AudioItem item) {
            this.audio = audio166162;
            this.item = item;
        }

        /**
         * Dialog 3 is removed before the info fields are refilled and dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.audio.removeDialog(3);
            this.audio.clearTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null trackInfo clears artist, album and year, so values from an earlier track are
            // never shown.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // The stream section is always cleared, because TrackInfo supplies none here.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // The views are refreshed only after all six fields are set, so the dialog opens on a
            // complete set.
            this.audio.refreshTrackInfoViews();
            // showingTrackInfo is set before showDialog(2) is called.
            this.audio.showingTrackInfo = true;
            // Here the menu item is reset after the fields are filled, while InfoFallback resets
            // it before them.
            this.audio.resetTrackInfoMenuItem();
            this.audio.showDialog(2);
        }
    }

    /**
     * Gives the same end result as TagCallback with a null TrackInfo: title and description from
     * the item and the rest blank. The one difference is that the menu item is reset earlier.
     */
    static final class InfoFallback
            implements Runnable {
        final Audio166162 audio;
        final AudioItem item;

        InfoFallback(Audio166162 audio166162, AudioItem item) {
            this.audio = audio166162;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first in all three paths, so it never remains under dialog 2 or
            // the toast.
            this.audio.removeDialog(3);
            this.audio.clearTrackInfo();
            this.audio.resetTrackInfoMenuItem();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.refreshTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Leaves the info fields and showingTrackInfo as they were; only dialog 3 goes away and the
     * toast appears.
     */
    static final class InfoFailure
            implements Runnable {
        final Audio166162 audio;

        InfoFailure(Audio166162 audio166162) {
            this.audio = audio166162;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed before the toast.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
