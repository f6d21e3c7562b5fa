package com.brirenex.lgunedannauralkp;

/**
 * This closes dialog 3 and stops the track info task first, then fills the info fields and applies
 * them before preparing and showing dialog 2.
 */
final class AudioplayerActivity$17 implements DialogCallback {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails details) {
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
		activity.infoTitle = item.title;
		if (details != null) {
			activity.infoArtist = details.artist;
			activity.infoAlbum = details.album;
			activity.infoGenre = details.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		AudioplayerActivity.applyTrackInfo(activity);
		activity.showInfo = true;
		AudioplayerActivity.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
}
