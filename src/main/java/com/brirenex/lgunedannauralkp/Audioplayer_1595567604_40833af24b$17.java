package com.brirenex.lgunedannauralkp;

/**
 * Fills the track info fields from the fetched details, then shows dialog 2.
 */
final class Audioplayer_1595567604_40833af24b$17 implements DialogCallback {
    final AudioplayerActivity this$0;

    private final AudioItem val$item;

    Audioplayer_1595567604_40833af24b$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before the info fields are filled.
        this.this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Null details leave artist, album and year as empty strings rather than keeping the
        // previous track's values.
        if (trackDetails != null) {
            this.this$0.infoArtist = trackDetails.artist;
            this.this$0.infoAlbum = trackDetails.album;
            this.this$0.infoYear = trackDetails.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        AudioplayerActivity.applyTrackInfo(this.this$0);
        // Set before showDialog so the flag is already true when dialog 2 opens.
        this.this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
