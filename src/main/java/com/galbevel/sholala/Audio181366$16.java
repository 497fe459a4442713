package com.galbevel.sholala;

final class Audio181366$16 implements TrackResolver.TrackCallback {

	final AudioItem item;
	final Audio181366 this$0;

	Audio181366$16(Audio181366 audio, AudioItem audioitem) {
		this.this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		this$0.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onError(String s, int i)
	{
		byte outcome;
        // Only codes -3 and -1 keep the uri in lastBadHtml. Every other code leaves it
        // unchanged.
        switch (i)
        {
        default:
            outcome = 0;
            break;

        case -3:
        case -1:
            outcome = 2;
            break;
        }
        switch (outcome)
        {
        default:
            break;

        case 2:
        	// Keep the uri that failed with these codes
        	this$0.lastBadHtml = s;
            break;
        }
    }
}
