package com.brirenex.lgunedannauralkp;

final class TrackDetailsDialogCallback implements DialogCallback {
	// This is the Activity holding this object
	final Audioplayer_1595568160_1d63a44878 activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	TrackDetailsDialogCallback(Audioplayer_1595568160_1d63a44878 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * All trackInfo fields are set before showTrackInfo and showDialog run, so both see this
	 * track's values.
	 */
	@Override
	public void onTrackDetails(TrackDetails result) {
		// Remove "progress" dialog
		activity.removeDialog(3);
		// Hide the track info panel
		activity.hideTrackInfoPanel();
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoGenre = result.genre;
			activity.trackInfoYear = result.year;
		}
		else {
			// A null result blanks these fields so values from an earlier track are not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoGenre = "";
			activity.trackInfoYear = "";
		}
		/* We do NOT have album info here */
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = item.description;
					
		// Show track info
		activity.showTrackInfo();
		
		activity.trackInfoReady = true;

		activity.clearWaitingForTrackInfo();

		// Show the "track info" dialog
		activity.showDialog(2);
	}
}
