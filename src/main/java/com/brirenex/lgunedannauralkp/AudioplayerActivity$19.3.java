package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;
    
    AudioplayerActivity$19(final AudioplayerActivity activity) {
        super();
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
