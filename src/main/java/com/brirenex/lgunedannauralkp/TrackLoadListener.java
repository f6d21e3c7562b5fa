package com.brirenex.lgunedannauralkp;

/**
 * Passes the probe result for one AudioItem to the player.
 */
final class TrackLoadListener implements TrackProber.ResultListener {

	final AudioItem item;
	
	final Audioplayer_1595567848_1f489d6812 audioplayer;
	
	TrackLoadListener(Audioplayer_1595567848_1f489d6812 audioplayer, AudioItem item) {
		
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(ProbeResult result) {

		audioplayer.act(item, result);
	}

	@Override
	public final void onTrackError(String filename, int error) {
		
		// Only error codes -3 and -1 record the failed file name; other codes are ignored.
		if (error == -3
				|| error == -1) {
			
			audioplayer.failedFileName = filename;
		}
	}
}
