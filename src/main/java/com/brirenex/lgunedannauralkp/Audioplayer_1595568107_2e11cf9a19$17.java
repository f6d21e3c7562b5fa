package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$17 implements DialogCallback {
    final AudioItem val$audioItem;
    final AudioplayerActivity this$0;

    Audioplayer_1595568107_2e11cf9a19$17(AudioplayerActivity this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and every track field, including
        // infoReady, is filled in before showDialog(2).
        this.this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            // Missing track info leaves these fields as empty strings rather than null.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$audioItem.path;
        AudioplayerActivity.applyTrackInfo(this.this$0);
        this.this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
