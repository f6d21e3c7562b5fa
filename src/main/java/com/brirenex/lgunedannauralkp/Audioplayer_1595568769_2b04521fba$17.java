package com.brirenex.lgunedannauralkp;

/**
 * 
 * Shows the track details dialog once the details for an item are available.
 *
 */
final class Audioplayer_1595568769_2b04521fba$17 implements DialogCallback {

	/**
	 * The activity that runs the current track player item list. 
	 */
	final Audioplayer_1595568769_2b04521fba player;
	
	/**
	 * The item to display track details for.
	 */
	final com.brirenex.lgunedannauralkp.AudioItem item;

	Audioplayer_1595568769_2b04521fba$17 (
			final Audioplayer_1595568769_2b04521fba player, final com.brirenex.lgunedannauralkp.AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(final TrackDetails details) {
		
		// Hide the search dialog again
		player.removeDialog(3);
		
		// Erase the previously shown track info.
		Audioplayer_1595568769_2b04521fba.resetTrackInfo(player);
		
		player.trackTitle = item.title;
		
		// Without details, artist, album and year become empty strings rather than null.
		if (details != null){
			player.trackArtist = details.artist;
			player.trackAlbum = details.album;
			player.trackYear = details.year;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		
		player.trackNotes = "";
		player.trackDescription = item.description;

		// Runs only after every field is assigned, and the display is updated before the details
		// dialog is shown.
		Audioplayer_1595568769_2b04521fba.applyTrackInfo(player);
		player.isTrackDetailsVisible = true;

		Audioplayer_1595568769_2b04521fba.updateDisplay(player);

		player.showDialog(2);
	}
}
