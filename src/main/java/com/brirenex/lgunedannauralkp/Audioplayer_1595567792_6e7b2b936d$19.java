/*
 * Removes dialog 3 and shows the unable-to-get-track-info toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567792_6e7b2b936d$19
    implements Runnable
{

	final AudioplayerActivity outer;
	
    Audioplayer_1595567792_6e7b2b936d$19(AudioplayerActivity outer)
    {
		this.outer = outer;
	}

	@Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
