/*
 * Binds the shared audio list screen to one playlist. The constructor passes its key, title and
 * four track arrays. The three overrides route the current playlist and the loading state through
 * Audio166160_PlaylistManager's static methods.
 */
package com.galbevel.sholala;

/**
 * Audio player screen for the playlist that Audio166160_PlaylistManager loads and expands from this
 * screen's arrays. It offers no track info.
 */
public class Audio166160 extends AudioListScreen {

    public Audio166160() {
        super("Audio166160", R.string.Audio166160_activity_title, R.array.Audio166160_track_files, R.array.Audio166160_track_titles,
              R.array.Audio166160_track_descriptions, R.array.Audio166160_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio166160_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio166160_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio166160_PlaylistManager.isLoading(this);
    }
}
