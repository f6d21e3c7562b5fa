/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567604_40833af24b$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1595567604_40833af24b$19(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
