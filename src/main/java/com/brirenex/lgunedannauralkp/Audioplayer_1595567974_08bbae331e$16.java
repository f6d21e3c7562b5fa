package com.brirenex.lgunedannauralkp;

/**
 * Receives track info results for the item captured when it was created.
 */
final class Audioplayer_1595567974_08bbae331e$16 implements TrackInfoFetcher.ResultListener {
    final Audioplayer_1595567974_08bbae331e this$0;
    final AudioItem val$item;

    Audioplayer_1595567974_08bbae331e$16(Audioplayer_1595567974_08bbae331e activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        // The captured item goes along with the result so it is matched to its request.
        Audioplayer_1595567974_08bbae331e.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (code == -3 || code == -1) {
            this$0.trackInfoError = message;
            return;
        } else {
            return;
        }
    }
}
