/*
 * Ties the audio list screen to Audio166231_PlaylistManager's current playlist and loading state.
 * It gives the base screen four track-info factories, each object bound to this screen and, for
 * three of them, to one item. A resolved stream goes to showTrackInfo, while codes -1 and -3 store
 * the failing uri. Tags and their absence both lead to dialog 3 being removed and dialog 2 shown
 * with refilled fields. Failure removes dialog 3 and shows a toast.
 */
package com.galbevel.sholala;

import android.widget.Toast;

/**
 * Audio player screen for the playlist that Audio166231_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through the nested callbacks below.
 */
public class Audio166231 extends AudioListScreen {

    public Audio166231() {
        super("Audio166231", R.string.Audio166231_activity_title, R.array.Audio166231_track_files, R.array.Audio166231_track_titles,
              R.array.Audio166231_track_descriptions, R.array.Audio166231_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio166231_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio166231_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio166231_PlaylistManager.isLoading(this);
    }

    @Override
    protected TrackResolver.TrackCallback newStreamCallback(AudioItem item) {
        // A fresh handler per request; the item is captured now so the later answer is matched to
        // it.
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
     * Passes the loaded playlist for the item to the player. Uris are kept as the last error only
     * for codes -3 and -1.
     */
    static final class StreamCallback implements TrackResolver.TrackCallback {

        final Audio166231 outer;

        /**
         * The item the request was made for, since the resolver's answer carries only the track or
         * a uri.
         */
        final AudioItem item;

        StreamCallback(Audio166231 playerReference, AudioItem item) {

            this.outer = playerReference;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {

            outer.showTrackInfo(item, track);
        }

        @Override
        public final void onError(String uri, int code) {

            switch (code) {
            case -3:
            case -1:
                // For example, code -1 with uri U leaves lastBadHtml equal to U, while code 0
                // leaves it as before.
                outer.lastBadHtml = uri;
                break;
            default:
                break;
            }
        }
    }

    static final class TagCallback implements InfoCallback {

        final Audio166231 outer;

        final AudioItem item;

        TagCallback(Audio166231 playerReference, AudioItem item) {

            this.outer = playerReference;
            this.item = item;
        }

        /**
         * Removes dialog 3 and fills the info fields, blanking artist, album and year when info is
         * null. showingTrackInfo is set before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {

            outer.removeDialog(3);
            outer.clearTrackInfo();
            // The title is always the playlist item's title; a title in info is not used.
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Nothing from info or the item fills the stream section, so it is blanked on every
            // call.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Refreshing after all fields are set and before the dialog means dialog 2 opens on
            // the new values.
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            // Unlike InfoFallback, the menu item is reset after the fields and the flag are set.
            outer.resetTrackInfoMenuItem();
            outer.showDialog(2);
        }
    }

    /**
     * Gives the same fields as TagCallback with null info.
     */
    static final class InfoFallback implements Runnable {

        final Audio166231 outer;

        final AudioItem item;

        InfoFallback(Audio166231 playerReference, AudioItem item) {

            this.outer = playerReference;
            this.item = item;
        }

        /**
         * Handles the case with no track info: the fields come from the item alone.
         * resetTrackInfoMenuItem runs before the fields are set here, unlike in the info callback.
         */
        @Override
        public final void run() {

            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.resetTrackInfoMenuItem();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            // Ends the same way as TagCallback: the flag is set, then dialog 2 is shown.
            outer.showDialog(2);
        }
    }

    /**
     * Failure path: nothing is filled and dialog 2 is not shown, so any earlier fields and
     * showingTrackInfo are kept.
     */
    static final class InfoFailure implements Runnable {

        final Audio166231 outer;

        InfoFailure(Audio166231 playerReference) {

            this.outer = playerReference;
        }

        @Override
        public final void run() {

            outer.removeDialog(3);
            // Closes dialog 3 and shows a long toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
