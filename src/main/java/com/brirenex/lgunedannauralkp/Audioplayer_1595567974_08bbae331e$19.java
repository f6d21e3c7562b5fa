package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595567974_08bbae331e$19 implements Runnable {
    final AudioplayerActivity this$0;

    Audioplayer_1595567974_08bbae331e$19(AudioplayerActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped before the message appears; a duration of 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
