package com.brirenex.lgunedannauralkp;

final class ShowTrackDetailsRunnable implements Runnable {
	// This is the Activity holding this object
	final Audioplayer_1595568160_1d63a44878 activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	ShowTrackDetailsRunnable(Audioplayer_1595568160_1d63a44878 activity,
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

		// Hide the track info panel
		activity.hideTrackInfoPanel();

		activity.clearWaitingForTrackInfo();

		activity.trackInfoTitle = item.title;
		/* We do NOT have track info here */
		activity.trackInfoArtist = "";
		activity.trackInfoGenre = "";
		activity.trackInfoYear = "";
		/* We do NOT have album info here */
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = item.description;

		// Show track info
		activity.showTrackInfo();

		activity.trackInfoReady = true;

		// Show the "track info" dialog
		activity.showDialog(2);
	}		
}
