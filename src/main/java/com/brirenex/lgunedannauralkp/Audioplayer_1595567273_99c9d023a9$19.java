/*
 * Handles a failed track-info lookup: it closes dialog 3 and shows a long toast saying track info
 * could not be fetched, instead of opening the info dialog.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567273_99c9d023a9$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1595567273_99c9d023a9$19(final AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
