/*
 * Receives fetched track details, closes dialog 3 and cancels the activity's track-info task. It
 * then copies the item's title and path and the details' tag fields into the activity's info
 * fields, applies them, marks the info ready, and prepares and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

/**
 * Fills the activity's details fields from the fetched track details, then switches from dialog 3
 * to dialog 2.
 */
final class ShowTrackDialogCallback implements DialogCallback {
    final AudioplayerActivity activity;
    private final AudioItem item;

    ShowTrackDialogCallback(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackDetails(final TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.activity);
        // Title and path always come from the item, not the tags, so they are set even when no
        // details were found.
        this.activity.infoTitle = this.item.title;
        // When trackDetails is null, artist, album and genre are cleared so values from an earlier
        // track are not shown.
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoGenre = trackDetails.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.activity);
        // The fields and views are updated before prepareInfoDialog and before showDialog(2), so the
        // dialog opens with this track's data.
        this.activity.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
