/*
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595568107_2e11cf9a19$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1595568107_2e11cf9a19$19(AudioplayerActivity activity) {
        this.outer = activity;
    }

    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
