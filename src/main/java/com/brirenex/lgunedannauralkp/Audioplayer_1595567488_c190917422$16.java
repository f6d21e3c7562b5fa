package com.brirenex.lgunedannauralkp;

/**
 * Listener for a track info probe started for item.
 */
final class Audioplayer_1595567488_c190917422$16 implements TrackInfoFetcher.ResultListener {
	
	final Audioplayer_1595567488_c190917422 owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$16 (Audioplayer_1595567488_c190917422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStatus (String src, int retval) {
		// remember the source reported with these result codes
		if (retval == -3 || retval == -1) {
			owner.failedSource = src;
		}
	}
	
	@Override
	public final void onResult (ProbeResult result) {
		// Hands the item and the probe result back to owner.
		Audioplayer_1595567488_c190917422.access$3300 (owner, item, result);
	}
	
}
