/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, duration 1 being
 * Toast.LENGTH_LONG.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567182_ed3ddd7521$19 implements Runnable
{
  final AudioplayerActivity outer;

  Audioplayer_1595567182_ed3ddd7521$19(AudioplayerActivity outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
    {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
