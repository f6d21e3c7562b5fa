package com.brirenex.lgunedannauralkp;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audioplayer_1595567604_40833af24b$18 implements Runnable {
    final AudioplayerActivity this$0;

    private final AudioItem val$item;

    Audioplayer_1595567604_40833af24b$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.this$0);
        AudioplayerActivity.prepareInfoDialog(this.this$0);
        AudioplayerActivity player = this.this$0;
        AudioItem audioItem = this.val$item;
        player.infoTitle = audioItem.title;
        // Artist, album, year and comment are always cleared so no values from an earlier track
        // remain.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = audioItem.description;
        AudioplayerActivity.applyTrackInfo(this.this$0);
        AudioplayerActivity playerActivity = this.this$0;
        // Flag set before dialog 2 opens.
        playerActivity.infoReady = true;
        playerActivity.showDialog(2);
    }
}
