package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$18
    implements Runnable
{
	final AudioItem val$a;
	final AudioplayerActivity this$0;

    Audioplayer_1595567792_6e7b2b936d$18(AudioplayerActivity this$0, AudioItem item)
    {
		this.this$0 = this$0;
        val$a = item;
    }

    /**
     * Shows dialog 2 for the item with only title and path filled, the same as a null track-details
     * result.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.infoTitle=val$a.title;
        this$0.infoAlbum="";
        this$0.infoArtist="";
        this$0.infoGenre="";
        this$0.infoComment="";
        this$0.infoPath=val$a.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
