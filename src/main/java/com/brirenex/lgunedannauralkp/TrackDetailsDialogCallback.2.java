package com.brirenex.lgunedannauralkp;

/**
 * Fills the activity's details fields from the fetched track details, then switches from dialog 3
 * to dialog 2.
 */
final class TrackDetailsDialogCallback implements DialogCallback {
    final Audioplayer_1595571894_5e815dac0a activity;
    private final AudioItem item;

    TrackDetailsDialogCallback(final Audioplayer_1595571894_5e815dac0a audioplayer_1595571894_5e815dac0a, final AudioItem item) {
        super();
        this.activity = audioplayer_1595571894_5e815dac0a;
        this.item = item;
    }

    @Override
    public void onDetailsLoaded(final TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        Audioplayer_1595571894_5e815dac0a.stopTrackInfoRequest(this.activity);
        this.activity.detailsTitle = this.item.title;
        // When trackDetails is null, artist, album and genre are cleared so values from an earlier
        // track are not shown.
        if (trackDetails != null) {
            this.activity.detailsArtist = trackDetails.artist;
            this.activity.detailsAlbum = trackDetails.album;
            this.activity.detailsGenre = trackDetails.genre;
        }
        else {
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
        }
        this.activity.detailsComment = "";
        this.activity.detailsSource = this.item.source;
        Audioplayer_1595571894_5e815dac0a.updateDetailsViews(this.activity);
        // The fields and views are updated before the reset and before showDialog(2), so the
        // dialog opens with this track's data.
        this.activity.detailsChanged = true;
        Audioplayer_1595571894_5e815dac0a.resetDetailsDialog(this.activity);
        this.activity.showDialog(2);
    }
}
