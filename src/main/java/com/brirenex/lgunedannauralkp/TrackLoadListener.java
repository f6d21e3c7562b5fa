/*
 * Hands a successful probe result to the activity's showTrackInfo for this item. On error, it
 * stores the message in trackInfoError for the two codes that onError checks.
 */
package com.brirenex.lgunedannauralkp;

final class TrackLoadListener implements TrackInfoFetcher.ResultListener {

	final AudioItem item;
	
	final AudioplayerActivity audioplayer;
	
	TrackLoadListener(AudioplayerActivity audioplayer, AudioItem item) {
		
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(ProbeResult result) {

		audioplayer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int error) {
		
		// Only error codes -3 and -1 record the message; other codes are ignored.
		if (error == -3
				|| error == -1) {
			
			audioplayer.trackInfoError = message;
		}
	}
}
