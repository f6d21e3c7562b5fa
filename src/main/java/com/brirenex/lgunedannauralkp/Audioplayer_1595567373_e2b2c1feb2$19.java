/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows a long toast saying so.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567373_e2b2c1feb2$19 implements Runnable {
	final AudioplayerActivity activity;

	Audioplayer_1595567373_e2b2c1feb2$19(AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
