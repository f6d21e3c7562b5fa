/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567974_08bbae331e$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1595567974_08bbae331e$19(AudioplayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
