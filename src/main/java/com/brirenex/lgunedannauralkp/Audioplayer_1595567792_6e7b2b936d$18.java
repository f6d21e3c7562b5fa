package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$18
    implements Runnable
{
	final AudioItem val$a;
	final Audioplayer_1595567792_6e7b2b936d this$0;

    Audioplayer_1595567792_6e7b2b936d$18(Audioplayer_1595567792_6e7b2b936d this$0, AudioItem item)
    {
		this.this$0 = this$0;
        val$a = item;
    }

    /**
     * Shows dialog 2 for the item with only title and url filled, the same as a null track-details
     * result.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1595567792_6e7b2b936d.hideLoadingState(this$0);
        Audioplayer_1595567792_6e7b2b936d.prepareDialog(this$0);
        this$0.title=val$a.title;
        this$0.album="";
        this$0.artist="";
        this$0.genre="";
        this$0.lyrics="";
        this$0.url=val$a.url;
        this$0.clearTrackFields();
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
