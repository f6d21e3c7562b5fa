package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

/**
 * This closes dialog 3 before telling the user that track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity activity;
	
	AudioplayerActivity$19(final AudioplayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
