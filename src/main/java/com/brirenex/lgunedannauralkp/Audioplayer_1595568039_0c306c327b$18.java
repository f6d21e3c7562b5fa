/*
 * Shows dialog 2 for an item with only its title and description filled in and all other fields
 * blank.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568039_0c306c327b$18 implements Runnable {
final AudioplayerActivity outer;
final AudioItem item;

Audioplayer_1595568039_0c306c327b$18(final AudioplayerActivity outer, final AudioItem item){
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    outer.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTask(outer);
    // Here prepareInfoDialog runs before the fields are set, and infoReady is set just before the
    // dialog is shown.
    AudioplayerActivity.prepareInfoDialog(outer);

    outer.infoTitle = item.title;
    outer.infoArtist = ""; outer.infoAlbum = "";  outer.infoGenre = ""; outer.infoComment = "";
    outer.infoDescription = item.description;

    AudioplayerActivity.applyTrackInfo(outer);
    outer.infoReady = true;
    outer.showDialog(2);
}
}
