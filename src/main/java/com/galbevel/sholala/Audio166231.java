package com.galbevel.sholala;

/**
 * Audio player screen for the playlist that Audio166231_PlaylistManager loads and expands from this
 * screen's arrays. Its track info runs through its own $16 to $19.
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
        return new Audio166231$16(this, item);
    }

    @Override
    protected InfoCallback newTagCallback(AudioItem item) {
        return new Audio166231$17(this, item);
    }

    @Override
    protected Runnable newFallback(AudioItem item) {
        return new Audio166231$18(this, item);
    }

    @Override
    protected Runnable newFailure() {
        return new Audio166231$19(this);
    }
}
