package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The 1 passed to makeText is Toast.LENGTH_LONG.
		Toast.makeText(this$0, com.brirenex.lgunedannauralkp.R.string.unable_to_get_track_info, 1).show();
	}
}
