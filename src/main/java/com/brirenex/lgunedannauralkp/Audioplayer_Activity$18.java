/*
 * Runnable that, for one AudioItem, closes dialog 3, stops the track-info task and opens dialog 2
 * showing only the item's title and path, with artist, album, genre and comment set to empty
 * strings.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_Activity$18
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(owner);
        // Here dialog 2 is prepared before the fields are applied, unlike in
        // Audioplayer_Activity$17.
        AudioplayerActivity.prepareInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(owner);
        // infoReady is set only after applyTrackInfo has run, just before dialog 2 is shown.
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$18(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
