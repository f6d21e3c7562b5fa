/*
 * Shows the info dialog for one AudioItem using only its own title and description. Artist, album,
 * genre and comment are blanked, and any running track-info task and dialog 3 are cleared first.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567373_e2b2c1feb2$18 implements Runnable {
    final AudioItem item;

    Audioplayer_1595567373_e2b2c1feb2$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final AudioplayerActivity activity;

    @Override
    public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
        // prepareInfoDialog runs here before the info fields are set, while the trackDetails
        // callback sets the fields first.
        AudioplayerActivity.prepareInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		AudioplayerActivity.applyTrackInfo(activity);
		// infoReady is set after applyTrackInfo and before dialog 2 is shown.
		activity.infoReady = true;
		activity.showDialog(2);
    }
}
