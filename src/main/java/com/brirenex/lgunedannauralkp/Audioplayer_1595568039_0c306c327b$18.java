package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568039_0c306c327b$18 implements Runnable {
final Audioplayer_1595568039_0c306c327b outer;
final AudioItem item;

Audioplayer_1595568039_0c306c327b$18(final Audioplayer_1595568039_0c306c327b outer, final AudioItem item){
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    outer.removeDialog(3);
    outer.onProgressDialogClosed();
    outer.prepareTrackDetails();

    outer.detailsTitle = item.title;
    outer.detailsArtist = ""; outer.detailsAlbum = "";  outer.detailsGenre = ""; outer.detailsExtra = "";
    outer.detailsDescription = item.description;

    outer.updateTrackDetails();
    outer.trackDetailsShown = true;
    outer.showDialog(2);
}
}
