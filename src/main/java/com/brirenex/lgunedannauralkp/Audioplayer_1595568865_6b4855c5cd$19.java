/*
 * Closes dialog 3 and shows a long toast, since Toast length 1 is LENGTH_LONG, saying track info
 * could not be fetched.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595568865_6b4855c5cd$19
    implements Runnable
{
    final AudioplayerActivity outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1595568865_6b4855c5cd$19(AudioplayerActivity activity)
    {
        super();
        outer = activity;
    }
}
