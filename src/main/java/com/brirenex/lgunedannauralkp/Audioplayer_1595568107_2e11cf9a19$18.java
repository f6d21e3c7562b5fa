package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$18 implements Runnable {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audioplayer_1595568107_2e11cf9a19 this$0;

    Audioplayer_1595568107_2e11cf9a19$18(Audioplayer_1595568107_2e11cf9a19 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    /**
     * This path has no track info. Only the title and path are filled in, and the rest are set to
     * empty strings as in the listener's null case.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1595568107_2e11cf9a19.access$5300(this.this$0);
        Audioplayer_1595568107_2e11cf9a19.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$audioItem.path;
        Audioplayer_1595568107_2e11cf9a19.access$5100(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
    }
}
