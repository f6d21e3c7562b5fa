/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string in a
 * Toast, whose duration 1 is Toast.LENGTH_LONG.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity owner;

    Audioplayer_Activity$19(AudioplayerActivity audioplayer) {
        owner = audioplayer;
    }
}
