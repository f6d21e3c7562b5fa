/*
 * Fills the activity's track-info fields for one item from the details given to this dialog
 * callback, then shows dialog 2 in place of dialog 3.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$17 implements DialogCallback {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1595568107_2e11cf9a19$17(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and every track field, including
        // infoReady, is filled in before showDialog(2).
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without details, artist, album and year fall back to empty strings, while title and path
        // still come from the item.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment field is cleared whether or not details arrived.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
