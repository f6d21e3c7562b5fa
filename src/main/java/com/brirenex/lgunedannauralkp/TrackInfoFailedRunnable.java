package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	// This is the Activity holding this object
	final AudioplayerActivity activity;
	
	TrackInfoFailedRunnable(AudioplayerActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Works with dialogs and a Toast, so it must run on the main thread. Track info fields are
	 * left unchanged.
	 */
	@Override
	public void run() {
		// Remove "progress" dialog
		activity.removeDialog(3);
		// Show toast to alert detailed information is not available
		Toast toast = Toast.makeText(
				activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
		toast.show();
	}
	
}
