package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

/**
 * Get rid of dialog, show message that we couldn't load track details.
 */
final class Audioplayer_1595571974_62c0eed446$19 implements Runnable {
  final AudioplayerActivity outer;

  Audioplayer_1595571974_62c0eed446$19(AudioplayerActivity outer) {
    super();
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the toast, so the message is not shown under it.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
