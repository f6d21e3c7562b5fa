package com.brirenex.lgunedannauralkp;

/**
 * When no details are available, this shows only the title and file name, blanking the other
 * fields so that a previous track's values do not remain.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
		AudioplayerActivity.prepareInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		AudioplayerActivity.applyTrackInfo(activity);
		activity.showInfo = true;
		activity.showDialog(2);
	}
}
