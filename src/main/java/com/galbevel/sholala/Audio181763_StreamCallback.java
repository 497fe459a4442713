/*
 * Hands a live-stream lookup result for one item back to the Audio181763 screen, either as a
 * resolved track or as a stored failing uri.
 */
package com.galbevel.sholala;

final class Audio181763_StreamCallback implements TrackResolver.TrackCallback {

	final Audio181763 owner;

	final AudioItem item;


	Audio181763_StreamCallback(Audio181763 parent, AudioItem audioItem) {
		this.owner = parent;
		this.item = audioItem;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		case -3:
		case -1:
			// Only codes -3 and -1 keep the uri. Every other code is ignored.
			owner.lastBadHtml = uri;
			break;
		}
	}

}
