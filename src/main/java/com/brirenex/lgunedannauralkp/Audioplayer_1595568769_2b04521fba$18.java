package com.brirenex.lgunedannauralkp;

/**
 * Shows the track details dialog with only the item's own info.
 *
 */
final class Audioplayer_1595568769_2b04521fba$18 implements Runnable {

	/**
	 * The activity that runs the current track player item list. 
	 */
	final AudioplayerActivity player;
	
	/**
	 * The item to display track information for.
	 */
	final AudioItem item;
	
	Audioplayer_1595568769_2b04521fba$18 (
			final AudioplayerActivity player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// Hide the search dialog again
		player.removeDialog(3);
		
		// Stop the track info task.
		AudioplayerActivity.cancelTrackInfoTask(player);
		// Here dialog 2 is prepared right after the task stops, before the fields are filled and
		// before infoReady is set. Unlike the details callback, it is not prepared
		// afterwards.
		AudioplayerActivity.prepareInfoDialog(player);
				
		player.infoTitle = item.title;
		
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;

		AudioplayerActivity.applyTrackInfo(player);
		player.infoReady = true;
		player.showDialog(2);
	}
}
