/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity outer;

   AudioplayerActivity$19(final AudioplayerActivity activity) {
      outer = activity;
   }

   @Override
   public final void run() {

      // show toast

      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

   }
}
