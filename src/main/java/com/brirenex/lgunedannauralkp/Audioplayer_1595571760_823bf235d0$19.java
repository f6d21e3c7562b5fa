/*
 * Ends a failed track-info fetch: it closes dialog 3 and tells the user, with a long toast, that
 * the track info could not be obtained.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595571760_823bf235d0$19 implements Runnable
{
	final AudioplayerActivity activity;

	Audioplayer_1595571760_823bf235d0$19(
		final AudioplayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// dialog shown while the track info is fetched
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
