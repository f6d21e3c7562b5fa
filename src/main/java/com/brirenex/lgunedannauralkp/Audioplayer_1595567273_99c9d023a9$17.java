/*
 * Fills the activity's info fields from fetched track details and then shows dialog 2, after
 * closing dialog 3 and cancelling the lookup task. Null details leave artist, album and genre
 * blank, and the comment is cleared either way.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567273_99c9d023a9$17 implements DialogCallback {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    Audioplayer_1595567273_99c9d023a9$17(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(final TrackDetails details)
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(activity);
        activity.infoTitle = audioItem.title;
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The title and description always come from the audio item, not from the fetched details.
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;

        AudioplayerActivity.applyTrackInfo(activity);
        activity.infoReady = true;
        // prepareInfoDialog is called only after every field is set and infoReady is true.
        AudioplayerActivity.prepareInfoDialog(activity);
        activity.showDialog(2);
    }
}
