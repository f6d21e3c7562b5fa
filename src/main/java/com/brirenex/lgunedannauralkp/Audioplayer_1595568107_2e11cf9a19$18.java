package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$18 implements Runnable {
    final AudioItem val$audioItem;
    final AudioplayerActivity this$0;

    Audioplayer_1595568107_2e11cf9a19$18(AudioplayerActivity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    /**
     * This path has no track info. Only the title and path are filled in, and the rest are set to
     * empty strings as in the listener's null case.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.this$0);
        AudioplayerActivity.prepareInfoDialog(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$audioItem.path;
        AudioplayerActivity.applyTrackInfo(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
