/*
 * Shows dialog 2 with only the item's title and path, after closing dialog 3 and cancelling the
 * track info task; artist, album, year and comment are emptied.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567974_08bbae331e$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1595567974_08bbae331e$18(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        // Unlike the TrackDetails callback, this prepares the dialog before the info fields are
        // filled.
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
