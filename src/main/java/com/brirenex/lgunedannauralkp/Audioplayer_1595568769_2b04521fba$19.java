package com.brirenex.lgunedannauralkp;

/**
 * Hides the search dialog and reports that the track info could not be fetched.
 *
 */
final class Audioplayer_1595568769_2b04521fba$19 implements Runnable {

	/**
	 * The activity that runs the current track player item list. 
	 */
	final AudioplayerActivity player;
	
	Audioplayer_1595568769_2b04521fba$19 (
			final AudioplayerActivity player) {
		this.player = player;
	}

	@Override
	public final void run() {
		
		// Hide the search dialog again
		player.removeDialog(3);
		// Only the search dialog is removed. The track info fields are left as they were.
		android.widget.Toast.makeText(player, R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
		
	}
}
