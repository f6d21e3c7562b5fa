package com.brirenex.lgunedannauralkp;

/**
 * Hands a loaded result for this item back to the activity.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	// This is the Activity holding this object
	final Audioplayer_1595568160_1d63a44878 activity;
	// This is the track we want to get info about
	final AudioItem item;
	
	TrackInfoDownloadListener(Audioplayer_1595568160_1d63a44878 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public void onError(String result, int errno) {
		// Keep the result only for these error codes
		if ((errno == -3)
				|| (errno == -1)) {
			activity.trackInfoErrorMessage = result;
		}
	}
	
	@Override
	public void onLoaded(LoadResult result) {
		// Call the callback method of the activity to manage the loaded data
		activity.onTrackInfoLoaded(item, result);
	}		
}
