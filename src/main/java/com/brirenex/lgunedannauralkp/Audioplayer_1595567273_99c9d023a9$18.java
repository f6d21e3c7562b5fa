package com.brirenex.lgunedannauralkp;

/**
 * Same result as the details callback, but with every detail field blank. access$5500 runs here
 * before the fields are filled.
 */
final class Audioplayer_1595567273_99c9d023a9$18 implements Runnable {
    final Audioplayer_1595567273_99c9d023a9 activity;
    final AudioItem audioItem;

    Audioplayer_1595567273_99c9d023a9$18(final Audioplayer_1595567273_99c9d023a9 activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1595567273_99c9d023a9.access$5300(activity);
        Audioplayer_1595567273_99c9d023a9.access$5500(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audioplayer_1595567273_99c9d023a9.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
