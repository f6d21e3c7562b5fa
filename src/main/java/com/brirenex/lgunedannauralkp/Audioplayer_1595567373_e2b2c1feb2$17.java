package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567373_e2b2c1feb2$17 implements DialogCallback {
    final AudioItem item;

    Audioplayer_1595567373_e2b2c1feb2$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final AudioplayerActivity activity;

    /**
     * Fills the info fields from trackDetails, or blanks artist, album and genre when it is null,
     * so no values carry over from an earlier track. The fields are set before applyTrackInfo and
     * showDialog so both see them.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
		activity.infoTitle = item.title;
		if (trackDetails != null) {
			activity.infoArtist = trackDetails.artist;
			activity.infoAlbum = trackDetails.album;
			activity.infoGenre = trackDetails.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		AudioplayerActivity.applyTrackInfo(activity);
		activity.infoReady = true;
		AudioplayerActivity.prepareInfoDialog(activity);
		activity.showDialog(2);
    }
}
