package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568818_e29efac84f$18
implements Runnable
{
    final AudioplayerActivity activity;

    final AudioItem item;
    Audioplayer_1595568818_e29efac84f$18(
        AudioplayerActivity audioActivity, AudioItem audioItem
    ) {
        activity = audioActivity;
        item = audioItem;
    }
    /**
     * Same outcome as a result without details, except that dialog 2 is prepared before
     * the fields are replaced. All text fields end empty.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(activity);
        AudioplayerActivity.prepareInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(activity);
        activity.infoReady = true;
        activity.showDialog(2);

    }
}
