package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$16 implements TrackInfoFetcher.ResultListener {
    final AudioItem val$audioItem;
    final AudioplayerActivity this$0;

    Audioplayer_1595568107_2e11cf9a19$16(AudioplayerActivity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        // Hands the item and the result to the outer instance.
        this.this$0.showTrackInfo(this.val$audioItem, result);
    }

    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the outer instance. Every other code is
        // dropped.
        switch (code) {
            case -3:
            case -1:
                this$0.trackInfoError = message;
        }
    }
}
