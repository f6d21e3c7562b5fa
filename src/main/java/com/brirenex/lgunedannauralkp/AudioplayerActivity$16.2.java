package com.brirenex.lgunedannauralkp;

/**
 * This forwards the probe result for one item to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoFetcher.ResultListener {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ProbeResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onMessage(final String message, final int level) {
		// keep the message only for the levels -3 and -1
		if ((level == -3)
				|| (level == -1)) {
			activity.trackInfoMessage = message;
		}
	}
}
