/*
 * Handles track details for one item by closing dialog 3, cancelling the pending track-info task,
 * filling the activity's info fields from the item and the details, and then showing dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567604_40833af24b$17 implements DialogCallback {
    final AudioplayerActivity outer;

    private final AudioItem item;

    Audioplayer_1595567604_40833af24b$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.outer);
        this.outer.infoTitle = this.item.title;
        // With null details, artist, album and year are cleared, so the dialog does not show
        // values left over from an earlier track.
        if (trackDetails != null) {
            this.outer.infoArtist = trackDetails.artist;
            this.outer.infoAlbum = trackDetails.album;
            this.outer.infoYear = trackDetails.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.infoReady = true;
        // The dialog is prepared after the fields are filled and infoReady is set, and before it
        // is shown.
        AudioplayerActivity.prepareInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
