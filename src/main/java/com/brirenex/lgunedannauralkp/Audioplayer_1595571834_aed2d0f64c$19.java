package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be retrieved.
 */
final class Audioplayer_1595571834_aed2d0f64c$19
    implements
      Runnable
{
    
    final AudioplayerActivity
        this$0;
    
    
    Audioplayer_1595571834_aed2d0f64c$19(AudioplayerActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, 1).show();
    }
}
