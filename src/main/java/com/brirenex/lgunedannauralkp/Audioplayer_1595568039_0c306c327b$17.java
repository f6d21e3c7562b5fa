/*
 * Fills AudioplayerActivity's info fields for one item from fetched TrackDetails, then removes
 * dialog 3 and shows dialog 2 in its place.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568039_0c306c327b$17 implements DialogCallback {
final AudioplayerActivity outer;
final AudioItem item;

Audioplayer_1595568039_0c306c327b$17(final AudioplayerActivity outer, final AudioItem item){
    this.outer = outer;
    this.item = item;
}
@Override
public final void onTrackDetails(TrackDetails details) {
    outer.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTask(outer);
    outer.infoTitle = item.title;
    // Null details blank artist, album and genre rather than leaving values from a previous item.
    if(details != null){
        outer.infoArtist = details.artist;
        outer.infoAlbum = details.album;
        outer.infoGenre = details.genre;
    }
    else{
        outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;

    AudioplayerActivity.applyTrackInfo(outer);
    outer.infoReady = true;

    // Unlike the runnable that shows the dialog without details, this prepares the dialog after
    // the fields are applied.
    AudioplayerActivity.prepareInfoDialog(outer);
    outer.showDialog(2);
}
}
