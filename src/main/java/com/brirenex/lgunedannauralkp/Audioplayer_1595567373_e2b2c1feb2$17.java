package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567373_e2b2c1feb2$17 implements DialogCallback {
    final AudioItem val$item;

    Audioplayer_1595567373_e2b2c1feb2$17(Audioplayer_1595567373_e2b2c1feb2 audioplayer_1595567373_e2b2c1feb2, AudioItem audioItem) {
        this.activity = audioplayer_1595567373_e2b2c1feb2;
        val$item = audioItem;
    }

    final Audioplayer_1595567373_e2b2c1feb2 activity;

    /**
     * Fills the info fields from trackDetails, or blanks artist, album and genre when it is null,
     * so no values carry over from an earlier track. The fields are set before updateTrackInfo and
     * showDialog so both see them.
     */
    @Override
    public final void onResult(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.hideNotification();
		activity.infoTitle = val$item.title;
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
		activity.infoDescription = val$item.description;
		activity.updateTrackInfo();
		activity.infoRequested = true;
		activity.resetVolume();
		activity.showDialog(2);
    }
}
