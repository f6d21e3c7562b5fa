package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568818_e29efac84f$17
implements DialogCallback
{
    final Audioplayer_1595568818_e29efac84f activity;

    final AudioItem item;
    Audioplayer_1595568818_e29efac84f$17(
        Audioplayer_1595568818_e29efac84f param, AudioItem audioItem
    )
    {
        activity = param;
        item = audioItem;
    }
    /**
     * Dialog 3 is closed and the pending track cleared before the fields change. The track is
     * stopped only after the fields are updated and marked for refresh.
     */
    @Override
    public final void onResult(TrackDetails details)
    {
        activity.removeDialog(3);
        Audioplayer_1595568818_e29efac84f.clearPendingTrack(activity);
        activity.trackId = item.id;
        // Without details, artist, album and genre are blanked. The comment is cleared in both
        // cases.
        if(details != null) {
            activity.artist = details.artist;
            activity.album = details.album;
            activity.genre = details.genre;
        }
        else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.trackPath = item.path;
        Audioplayer_1595568818_e29efac84f.updateTrackFields(activity);
        activity.needsRefresh = true;
        Audioplayer_1595568818_e29efac84f.stopCurrentTrack(activity);
        activity.showDialog(2);

    }
}
