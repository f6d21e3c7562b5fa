package com.brirenex.lgunedannauralkp;

/**
 * Shows the same info dialog as $17 for the item, with every detail field empty.
 */
final class Audioplayer_1595568865_6b4855c5cd$18
    implements Runnable
{
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as $17.
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$18(AudioplayerActivity activity,
        AudioItem item)
    {
        super();
        this$0 = activity;
        val$item = item;
    }
}
