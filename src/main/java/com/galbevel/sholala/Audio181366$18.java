package com.galbevel.sholala;

final class Audio181366$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This is the same fallback as the null branch in Audio181366$17: the title and
        // description are kept and everything else is blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.resetTrackInfoMenuItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are refreshed after all fields are set and before dialog 2 opens.
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio181366 this$0;

    Audio181366$18(Audio181366 audio, AudioItem audioitem)
    {
    	this.this$0 = audio;
    	item = audioitem;
    }
}
