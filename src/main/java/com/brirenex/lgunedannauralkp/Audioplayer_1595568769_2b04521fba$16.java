package com.brirenex.lgunedannauralkp;

/**
 * Receives the result of fetching the track info for an item.
 */
final class Audioplayer_1595568769_2b04521fba$16 implements TrackInfoFetcher.ResultListener {

	/**
	 * The activity that runs the current track player item list. 
	 */
	final AudioplayerActivity player;
	
	/**
	 * The item whose track info is fetched.
	 */
	final AudioItem item;

	Audioplayer_1595568769_2b04521fba$16 (final AudioplayerActivity player, final AudioItem item) {
		this.player = player;
		this.item = item;

	}

	@Override
	public final void onResult( 
			final ProbeResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		
		// Keep the message for error codes -3 and -1.
		if (errorCode == -3 || errorCode == -1){
			player.trackInfoError = errorMessage;
		}
	}
}
