package com.brirenex.lgunedannauralkp;

/**
 * Forwards the probe result with the captured item, and keeps status messages only for error
 * codes.
 */
final class Audioplayer_1595567604_40833af24b$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity this$0;

    private final AudioItem val$item;

    Audioplayer_1595567604_40833af24b$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ProbeResult probeResult) {
        this.this$0.showTrackInfo(this.val$item, probeResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other code is dropped.
        if (code == -3 || code == -1) {
            this.this$0.trackInfoError = message;
        }
    }
}
