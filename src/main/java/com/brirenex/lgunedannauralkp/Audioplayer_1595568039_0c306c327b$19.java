/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595568039_0c306c327b$19 implements Runnable {
final AudioplayerActivity outer;

Audioplayer_1595568039_0c306c327b$19(final AudioplayerActivity outer){
    this.outer = outer;
}

@Override
public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
