/*
 * Passes the result of a live-stream lookup for one item back to the Audio181366 screen. A
 * resolved track goes to showTrackInfo, and two error codes store the failing uri.
 */
package com.galbevel.sholala;

final class Audio181366_StreamCallback implements TrackResolver.TrackCallback {

	final AudioItem item;
	final Audio181366 audio;

	Audio181366_StreamCallback(Audio181366 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String uri, int code)
	{
        // Only codes -3 and -1 keep the uri in lastBadHtml. Every other code leaves it
        // unchanged.
        switch (code)
        {
        case -3:
        case -1:
        	// Keep the uri that failed with these codes
        	audio.lastBadHtml = uri;
            break;
        }
    }
}
