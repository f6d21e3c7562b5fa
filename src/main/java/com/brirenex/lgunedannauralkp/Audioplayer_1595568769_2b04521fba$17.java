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
	final AudioplayerActivity player;
	
	/**
	 * The item to display track details for.
	 */
	final AudioItem item;

	Audioplayer_1595568769_2b04521fba$17 (
			final AudioplayerActivity player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		
		// Hide the search dialog again
		player.removeDialog(3);
		
		// Stop the track info task.
		AudioplayerActivity.cancelTrackInfoTask(player);
		
		player.infoTitle = item.title;
		
		// Without details, artist, album and year become empty strings rather than null.
		if (details != null){
			player.infoArtist = details.artist;
			player.infoAlbum = details.album;
			player.infoYear = details.year;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		
		player.infoComment = "";
		player.infoDescription = item.description;

		// Runs only after every field is assigned, and dialog 2 is prepared before the details
		// dialog is shown.
		AudioplayerActivity.applyTrackInfo(player);
		player.infoReady = true;

		AudioplayerActivity.prepareInfoDialog(player);

		player.showDialog(2);
	}
}
