package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$16 implements TrackInfoLoader.DownloadListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audioplayer_1595568107_2e11cf9a19 this$0;

    Audioplayer_1595568107_2e11cf9a19$16(Audioplayer_1595568107_2e11cf9a19 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Hands the item and the result to the outer instance.
        Audioplayer_1595568107_2e11cf9a19.access$3300(this.this$0, this.val$audioItem, result);
    }

    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message on the outer instance. Every other code is
        // dropped.
        switch (code) {
            case -3:
            case -1:
                this$0.trackInfoMessage = message;
        }
    }
}
