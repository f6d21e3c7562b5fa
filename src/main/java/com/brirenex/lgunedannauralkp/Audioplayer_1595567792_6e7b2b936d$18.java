package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$18
    implements Runnable
{
	final AudioItem item;
	final AudioplayerActivity outer;

    Audioplayer_1595567792_6e7b2b936d$18(AudioplayerActivity outer, AudioItem item)
    {
		this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 for the item with only title and path filled, the same as a null track-details
     * result.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.infoTitle=item.title;
        outer.infoAlbum="";
        outer.infoArtist="";
        outer.infoGenre="";
        outer.infoComment="";
        outer.infoPath=item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
