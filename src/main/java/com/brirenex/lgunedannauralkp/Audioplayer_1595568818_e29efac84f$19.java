/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; it holds only
 * the activity and never reads any track.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595568818_e29efac84f$19
implements Runnable
{
    final AudioplayerActivity activity;

    Audioplayer_1595568818_e29efac84f$19(
        AudioplayerActivity audioActivity
    ) {
        activity = audioActivity;
    }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();

    }
}
