package com.brirenex.lgunedannauralkp;

final class TrackDetailsDialogCallback implements DialogCallback {
	// This is the Activity holding this object
	final AudioplayerActivity activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	TrackDetailsDialogCallback(AudioplayerActivity activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * All trackInfo fields are set before applyTrackInfo and showDialog run, so both see this
	 * track's values.
	 */
	@Override
	public void onTrackDetails(TrackDetails result) {
		// Remove "progress" dialog
		activity.removeDialog(3);
		// Stop the track info task
		AudioplayerActivity.cancelTrackInfoTask(activity);
		activity.infoTitle = item.title;
		if (result != null) {
			activity.infoArtist = result.artist;
			activity.infoGenre = result.genre;
			activity.infoYear = result.year;
		}
		else {
			// A null result blanks these fields so values from an earlier track are not shown.
			activity.infoArtist = "";
			activity.infoGenre = "";
			activity.infoYear = "";
		}
		/* We do NOT have album info here */
		activity.infoAlbum = "";
		activity.infoDescription = item.description;
					
		// Show track info
		AudioplayerActivity.applyTrackInfo(activity);
		
		activity.infoReady = true;

		AudioplayerActivity.prepareInfoDialog(activity);

		// Show the "track info" dialog
		activity.showDialog(2);
	}
}
