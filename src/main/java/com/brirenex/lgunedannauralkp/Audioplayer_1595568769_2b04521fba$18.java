package com.brirenex.lgunedannauralkp;

/**
 * Shows the track details dialog with only the item's own info.
 *
 */
final class Audioplayer_1595568769_2b04521fba$18 implements Runnable {

	/**
	 * The activity that runs the current track player item list. 
	 */
	final Audioplayer_1595568769_2b04521fba player;
	
	/**
	 * The item to display track information for.
	 */
	final com.brirenex.lgunedannauralkp.AudioItem item;
	
	Audioplayer_1595568769_2b04521fba$18 (
			final Audioplayer_1595568769_2b04521fba player, final com.brirenex.lgunedannauralkp.AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// Hide the search dialog again
		player.removeDialog(3);
		
		// Erase the previously shown track info.
		Audioplayer_1595568769_2b04521fba.resetTrackInfo(player);
		// Here the display is updated right after the reset, before the fields are filled and
		// before isTrackDetailsVisible is set. Unlike the details callback, it is not updated
		// afterwards.
		Audioplayer_1595568769_2b04521fba.updateDisplay(player);
				
		player.trackTitle = item.title;
		
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackNotes = "";
		player.trackDescription = item.description;

		Audioplayer_1595568769_2b04521fba.applyTrackInfo(player);
		player.isTrackDetailsVisible = true;
		player.showDialog(2);
	}
}
