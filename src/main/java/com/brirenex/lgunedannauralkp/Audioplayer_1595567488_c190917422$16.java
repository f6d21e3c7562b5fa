package com.brirenex.lgunedannauralkp;

/**
 * Listener for a track info probe started for item.
 */
final class Audioplayer_1595567488_c190917422$16 implements TrackInfoFetcher.ResultListener {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$16 (AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError (String src, int retval) {
		// remember the source reported with these result codes
		if (retval == -3 || retval == -1) {
			owner.trackInfoError = src;
		}
	}
	
	@Override
	public final void onResult (ProbeResult result) {
		// Hands the item and the probe result back to owner.
		owner.showTrackInfo (item, result);
	}
	
}
