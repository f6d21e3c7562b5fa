package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$17 implements TrackInfoListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audioplayer_1595568107_2e11cf9a19 this$0;

    Audioplayer_1595568107_2e11cf9a19$17(Audioplayer_1595568107_2e11cf9a19 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and every track field, including
        // trackInfoAvailable, is filled in before showDialog(2).
        this.this$0.removeDialog(3);
        Audioplayer_1595568107_2e11cf9a19.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            // Missing track info leaves these fields as empty strings rather than null.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$audioItem.path;
        Audioplayer_1595568107_2e11cf9a19.access$5100(this.this$0);
        this.this$0.trackInfoAvailable = true;
        Audioplayer_1595568107_2e11cf9a19.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
