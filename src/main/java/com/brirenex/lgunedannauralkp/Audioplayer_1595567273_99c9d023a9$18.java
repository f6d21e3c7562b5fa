package com.brirenex.lgunedannauralkp;

/**
 * Same result as the details callback, but with every detail field blank. prepareInfoDialog runs here
 * before the fields are filled.
 */
final class Audioplayer_1595567273_99c9d023a9$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    Audioplayer_1595567273_99c9d023a9$18(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(activity);
        AudioplayerActivity.prepareInfoDialog(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        AudioplayerActivity.applyTrackInfo(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
