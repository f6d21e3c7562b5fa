/*
 * Removes the activity's dialog 3, the same one ShowTrackDialogRunnable removes, and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    ShowTrackInfoErrorRunnable(final AudioplayerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
