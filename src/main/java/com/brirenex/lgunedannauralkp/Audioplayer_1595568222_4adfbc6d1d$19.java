/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595568222_4adfbc6d1d$19 implements Runnable {
	final AudioplayerActivity	outer;

	Audioplayer_1595568222_4adfbc6d1d$19(AudioplayerActivity outer)
			{
			this.outer = outer;
			}

	@Override
	public final void run()
			{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
	}
