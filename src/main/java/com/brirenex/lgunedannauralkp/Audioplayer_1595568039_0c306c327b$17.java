package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568039_0c306c327b$17 implements DialogCallback {
final Audioplayer_1595568039_0c306c327b outer;
final AudioItem item;

Audioplayer_1595568039_0c306c327b$17(final Audioplayer_1595568039_0c306c327b outer, final AudioItem item){
    this.outer = outer;
    this.item = item;
}
@Override
public final void onCallback(TrackDetails details) {
    outer.removeDialog(3);
    outer.onProgressDialogClosed();
    outer.detailsTitle = item.title;
    if(details != null){
        outer.detailsArtist = details.artist;
        outer.detailsAlbum = details.album;
        outer.detailsGenre = details.genre;
    }
    else{
        outer.detailsArtist = ""; outer.detailsAlbum = ""; outer.detailsGenre = "";
    }
    outer.detailsExtra = "";
    outer.detailsDescription = item.description;

    outer.updateTrackDetails();
    outer.trackDetailsShown = true;

    outer.prepareTrackDetails();
    outer.showDialog(2);
}
}
