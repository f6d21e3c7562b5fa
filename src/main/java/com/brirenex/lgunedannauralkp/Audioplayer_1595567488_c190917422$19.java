/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567488_c190917422$19 implements Runnable {
	
	final AudioplayerActivity owner;
	
	Audioplayer_1595567488_c190917422$19(AudioplayerActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog (3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
