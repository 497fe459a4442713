package com.galbevel.sholala;

/**
 * Audio player screen for the playlist that Audio166162_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through its own $16 to $19.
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
        return new Audio166162$16(this, item);
    }

    @Override
    protected InfoCallback newTagCallback(AudioItem item) {
        return new Audio166162$17(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Audio166162$18(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Audio166162$19(this);
    }
}
