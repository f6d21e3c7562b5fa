package com.brirenex.lgunedannauralkp;

/**
 * Forwards the probe result with the captured item, and keeps status messages only for error
 * codes.
 */
final class Audioplayer_1595567604_40833af24b$16 implements TrackInfoFetcher.ResultListener {
    final Audioplayer_1595567604_40833af24b this$0;

    private final AudioItem val$item;

    Audioplayer_1595567604_40833af24b$16(Audioplayer_1595567604_40833af24b audioplayer_1595567604_40833af24b, AudioItem audioItem) {
        this.this$0 = audioplayer_1595567604_40833af24b;
        this.val$item = audioItem;
    }

    @Override
    public final void onProbeResult(ProbeResult probeResult) {
        Audioplayer_1595567604_40833af24b.access$3300(this.this$0, this.val$item, probeResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message; every other code is dropped.
        if (code == -3 || code == -1) {
            this.this$0.probeErrorMessage = message;
        }
    }
}
