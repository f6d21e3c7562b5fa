package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567792_6e7b2b936d$19
    implements Runnable
{

	final AudioplayerActivity this$0;
	
    Audioplayer_1595567792_6e7b2b936d$19(AudioplayerActivity this$0)
    {
		this.this$0 = this$0;
	}

	@Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not
        // hidden behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
