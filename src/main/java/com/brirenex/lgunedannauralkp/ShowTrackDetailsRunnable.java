package com.brirenex.lgunedannauralkp;

final class ShowTrackDetailsRunnable implements Runnable {
	// This is the Activity holding this object
	final AudioplayerActivity activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	ShowTrackDetailsRunnable(AudioplayerActivity activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fallback when no details exist. Only title and description are filled, and the other fields
	 * are blanked so values from an earlier track do not linger.
	 */
	public void run() {
		// Remove "progress" dialog
		activity.removeDialog(3);

		// Stop the track info task
		AudioplayerActivity.cancelTrackInfoTask(activity);

		AudioplayerActivity.prepareInfoDialog(activity);

		activity.infoTitle = item.title;
		/* We do NOT have track info here */
		activity.infoArtist = "";
		activity.infoGenre = "";
		activity.infoYear = "";
		/* We do NOT have album info here */
		activity.infoAlbum = "";
		activity.infoDescription = item.description;

		// Show track info
		AudioplayerActivity.applyTrackInfo(activity);

		activity.infoReady = true;

		// Show the "track info" dialog
		activity.showDialog(2);
	}		
}
