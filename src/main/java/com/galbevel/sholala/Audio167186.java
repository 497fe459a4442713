package com.galbevel.sholala;

/**
 * Audio player screen for the playlist that Audio167186_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through its own $16 to $19.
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
        Audio167186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio167186_PlaylistManager.isLoading(this);
    }

    @Override
    protected TrackResolver.TrackCallback newStreamCallback(AudioItem item) {
        return new Audio167186$16(this, item);
    }

    @Override
    protected InfoCallback newTagCallback(AudioItem item) {
        return new Audio167186$17(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Audio167186$18(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Audio167186$19(this);
    }
}
