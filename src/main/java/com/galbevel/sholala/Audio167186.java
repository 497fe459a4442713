/*
 * Connects the audio list screen to Audio167186_PlaylistManager and builds the per-request
 * track-info handlers, each tied to this screen and, where one applies, to the requested item.
 * StreamCallback either sends the resolved track to showTrackInfo or, for codes -1 and -3, keeps
 * the uri in lastBadHtml. TagCallback and InfoFallback close dialog 3, overwrite all six info
 * fields and open dialog 2. InfoFailure closes dialog 3 and shows a toast without touching the
 * fields.
 */
package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Audio player screen for the playlist that Audio167186_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through the nested callbacks below.
 */
public class Audio167186 extends AudioListScreen {

    public Audio167186() {
        super("Audio167186", R.string.Audio167186_activity_title, R.array.Audio167186_track_files, R.array.Audio167186_track_titles,
              R.array.Audio167186_track_descriptions, R.array.Audio167186_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio167186_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // Writes the playlist into the manager, where getManagerPlaylist reads it back.
        Audio167186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio167186_PlaylistManager.isLoading(this);
    }

    @Override
    protected TrackResolver.TrackCallback newStreamCallback(AudioItem item) {
        // A new handler per call, so two overlapping requests each carry their own item.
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
     * Holds the screen and the item so the resolver's reply, which carries only the track or a
     * uri, can be tied back to both.
     */
    static final class StreamCallback implements TrackResolver.TrackCallback {

        private final Audio167186 activity;
        private final AudioItem item;

        StreamCallback(Audio167186 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String uri, int code) {
            // Case -1 has no break and falls into -3, so both codes record the uri. Other codes are
            // ignored.
            switch(code) {
                case -1: {
                }
                case -3: {
                    // For example, -1 enters the empty case, falls through and stores the uri, and
                    // -3 stores it directly. A code of -2 matches no case and does nothing.
                    this.activity.lastBadHtml = uri;
                }
            }
        }

        @Override
        public void onResolved(ResolvedTrack track) {
            // The item from construction plus the track from the resolver are what showTrackInfo
            // is given.
            this.activity.showTrackInfo(this.item, track);
        }
    }

    /**
     * Ignores any title in info; the title and description always come from the item.
     */
    static final class TagCallback implements InfoCallback {

        private final Audio167186 activity;
        private final AudioItem item;

        TagCallback(Audio167186 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
            // blank instead of null. The stream section is always blank.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (info == null) {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            } else {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The views pick up the new fields here, before dialog 2 opens.
            this.activity.refreshTrackInfoViews();
            // Set before showDialog(2) is called.
            this.activity.showingTrackInfo = true;
            // The reset comes after the flag here, the reverse of InfoFallback's order.
            this.activity.resetTrackInfoMenuItem();
            this.activity.showDialog(2);
        }
    }

    /**
     * Gives the same fields as TagCallback with null info, but resetTrackInfoMenuItem runs right
     * after clearing rather than after the flag is set.
     */
    static final class InfoFallback implements Runnable {

        private final Audio167186 activity;
        private final AudioItem item;

        InfoFallback(Audio167186 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Used when no track info is available: only the title and description are filled in, and every
            // other field is blank.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.resetTrackInfoMenuItem();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.refreshTrackInfoViews();
            // The flag and the dialog follow the refresh, as in TagCallback.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Changes no info field and not showingTrackInfo, and never opens dialog 2.
     */
    static final class InfoFailure implements Runnable {

        private final Audio167186 activity;

        InfoFailure(Audio167186 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            // Dialog 3 is removed first so it does not stay up behind the long toast.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
