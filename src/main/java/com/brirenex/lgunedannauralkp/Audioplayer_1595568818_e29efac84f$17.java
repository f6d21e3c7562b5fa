package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568818_e29efac84f$17
implements DialogCallback
{
    final AudioplayerActivity activity;

    final AudioItem item;
    Audioplayer_1595568818_e29efac84f$17(
        AudioplayerActivity audioActivity, AudioItem audioItem
    )
    {
        activity = audioActivity;
        item = audioItem;
    }
    /**
     * Dialog 3 is closed and the track info task stopped before the fields change. Dialog 2 is
     * prepared only after the fields are applied and marked ready.
     */
    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(activity);
        activity.infoTitle = item.title;
        // Without details, artist, album and genre are blanked. The comment is cleared in both
        // cases.
        if(details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(activity);
        activity.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(activity);
        activity.showDialog(2);

    }
}
