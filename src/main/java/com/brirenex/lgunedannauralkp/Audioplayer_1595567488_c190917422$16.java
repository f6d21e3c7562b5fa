/*
 * Receives the result of a track info lookup for one AudioItem and passes it to the owning
 * AudioplayerActivity, either as a shown result or as a stored error message.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567488_c190917422$16 implements TrackInfoFetcher.ResultListener {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$16 (AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError (String message, int code) {
		// remember the message reported with these result codes
		if (code == -3 || code == -1) {
			// Any other code is ignored, so trackInfoError keeps its earlier value in that case.
			owner.trackInfoError = message;
		}
	}
	
	@Override
	public final void onResult (ProbeResult result) {
		owner.showTrackInfo (item, result);
	}
	
}
