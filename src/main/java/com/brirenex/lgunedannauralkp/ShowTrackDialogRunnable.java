package com.brirenex.lgunedannauralkp;

/**
 * Shows dialog 2 for the item with only the title and source filled in. The other detail fields
 * are cleared.
 */
final class ShowTrackDialogRunnable implements Runnable {
    final Audioplayer_1595571894_5e815dac0a activity;
    private final AudioItem item;

    ShowTrackDialogRunnable(final Audioplayer_1595571894_5e815dac0a activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audioplayer_1595571894_5e815dac0a.stopTrackInfoRequest(this.activity);
        // Here the reset runs before the fields are set, which is the reverse of the order in
        // TrackDetailsDialogCallback.
        Audioplayer_1595571894_5e815dac0a.resetDetailsDialog(this.activity);
        this.activity.detailsTitle = this.item.title;
        Audioplayer_1595571894_5e815dac0a owner = this.activity;
        String empty;
        this.activity.detailsArtist = empty = "";
        this.activity.detailsAlbum = empty;
        this.activity.detailsGenre = empty;
        this.activity.detailsComment = "";
        this.activity.detailsSource = this.item.source;
        Audioplayer_1595571894_5e815dac0a.updateDetailsViews(owner);
        this.activity.detailsChanged = true;
        this.activity.showDialog(2);
    }
}
