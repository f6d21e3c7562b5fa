package com.brirenex.lgunedannauralkp;

/**
 * Receives track info results for the item captured when it was created.
 */
final class Audioplayer_1595567974_08bbae331e$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1595567974_08bbae331e$16(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        // The captured item goes along with the result so it is matched to its request.
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (code == -3 || code == -1) {
            this$0.trackInfoError = message;
            return;
        } else {
            return;
        }
    }
}
