/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595571834_aed2d0f64c$19
    implements
      Runnable
{
    
    final AudioplayerActivity
        outer;
    
    
    Audioplayer_1595571834_aed2d0f64c$19(AudioplayerActivity outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, 1).show();
    }
}
