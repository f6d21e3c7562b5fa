package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568818_e29efac84f$18
implements Runnable
{
    final Audioplayer_1595568818_e29efac84f activity;

    final AudioItem item;
    Audioplayer_1595568818_e29efac84f$18(
        Audioplayer_1595568818_e29efac84f audioActivity, AudioItem audioItem
    ) {
        activity = audioActivity;
        item = audioItem;
    }
    /**
     * Same outcome as a result without details, except that the current track is stopped before
     * the fields are replaced. All text fields end empty.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1595568818_e29efac84f.clearPendingTrack(activity);
        Audioplayer_1595568818_e29efac84f.stopCurrentTrack(activity);
        activity.trackId = item.id;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.trackPath = item.path;
        Audioplayer_1595568818_e29efac84f.updateTrackFields(activity);
        activity.needsRefresh = true;
        activity.showDialog(2);

    }
}
