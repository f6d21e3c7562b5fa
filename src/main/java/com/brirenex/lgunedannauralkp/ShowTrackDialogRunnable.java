/*
 * Fills an AudioplayerActivity's track-info fields from an AudioItem: title and path come from the
 * item, and artist, album, genre and comment are blanked. It then removes dialog 3, marks the info
 * ready and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class ShowTrackDialogRunnable implements Runnable {
    final AudioplayerActivity activity;
    private final AudioItem item;

    ShowTrackDialogRunnable(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.activity);
        // Here prepareInfoDialog runs before the fields are set, which is the reverse of the order in
        // ShowTrackDialogCallback.
        AudioplayerActivity.prepareInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.activity);
        // infoReady is set only after the fields are filled and applyTrackInfo has run.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
