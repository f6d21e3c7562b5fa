/*
 * Shows the info dialog for one item using only its title and description: it closes dialog 3,
 * cancels the track-info task and clears artist, album, year and comment before showing dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567604_40833af24b$18 implements Runnable {
    final AudioplayerActivity outer;

    private final AudioItem item;

    Audioplayer_1595567604_40833af24b$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.outer);
        // Here the dialog is prepared before the fields are filled, unlike the track-details path.
        AudioplayerActivity.prepareInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
