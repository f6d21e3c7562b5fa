package com.brirenex.lgunedannauralkp;

/**
 * Hands a loaded result for this item back to the activity.
 */
final class TrackInfoDownloadListener implements TrackInfoFetcher.ResultListener {
	// This is the Activity holding this object
	final AudioplayerActivity activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	TrackInfoDownloadListener(AudioplayerActivity activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public void onError(String message, int code) {
		// Keep the message only for these error codes
		if ((code == -3)
				|| (code == -1)) {
			activity.trackInfoError = message;
		}
	}
	
	@Override
	public void onResult(ProbeResult result) {
		// Call the callback method of the activity to manage the loaded data
		activity.showTrackInfo(item, result);
	}		
}
