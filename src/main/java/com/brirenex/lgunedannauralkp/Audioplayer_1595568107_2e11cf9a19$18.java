/*
 * Shows dialog 2 for one item with only its title and path filled and the other track fields
 * empty, after closing dialog 3.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1595568107_2e11cf9a19$18(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.outer);
        // Unlike the details callback, prepareInfoDialog runs here before the fields are filled
        // and infoReady is set.
        AudioplayerActivity.prepareInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
