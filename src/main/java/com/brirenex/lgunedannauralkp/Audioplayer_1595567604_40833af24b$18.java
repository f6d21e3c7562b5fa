package com.brirenex.lgunedannauralkp;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audioplayer_1595567604_40833af24b$18 implements Runnable {
    final Audioplayer_1595567604_40833af24b this$0;

    private final AudioItem val$item;

    Audioplayer_1595567604_40833af24b$18(Audioplayer_1595567604_40833af24b audioplayer_1595567604_40833af24b, AudioItem audioItem) {
        this.this$0 = audioplayer_1595567604_40833af24b;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1595567604_40833af24b.access$5300(this.this$0);
        Audioplayer_1595567604_40833af24b.access$5500(this.this$0);
        Audioplayer_1595567604_40833af24b player = this.this$0;
        AudioItem audioItem = this.val$item;
        player.infoTitle = audioItem.title;
        // Artist, album, year and comment are always cleared so no values from an earlier track
        // remain.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = audioItem.description;
        Audioplayer_1595567604_40833af24b.access$5100(this.this$0);
        Audioplayer_1595567604_40833af24b playerActivity = this.this$0;
        // Flag set before dialog 2 opens.
        playerActivity.showingTrackInfo = true;
        playerActivity.showDialog(2);
    }
}
