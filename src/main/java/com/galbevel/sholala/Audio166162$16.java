package com.galbevel.sholala;

/**
 * Listener that passes a loaded playlist back to the Audio166162 instance, together with the item
 * it was requested for.
 */
final class Audio166162$16
        implements PlaylistLoader.ResultListener {
    final Audio166162 audio;
    final AudioItem item;

    Audio166162$16(Audio166162 audio166162, AudioItem item) {
        this.audio = audio166162;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        Audio166162.access$3100(this.audio, this.item, loadedPlaylist);
    }

    @Override
    public final void onStatus(String string2, int n) {
        // Only codes -1 and -3 update statusMessage. All other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.audio.statusMessage = string2;
                return;
            }
        }
    }
}
