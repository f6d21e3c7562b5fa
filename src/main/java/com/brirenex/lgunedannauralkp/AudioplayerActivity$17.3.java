package com.brirenex.lgunedannauralkp;

/**
 * Fills the activity's track info fields from fetched details, then shows dialog 2.
 */
final class AudioplayerActivity$17 implements DialogCallback {
    final AudioplayerActivity outer;
    final AudioItem val$item;
    
    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem val$item) {
        super();
        this.outer = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfoReceived(final TrackDetails trackDetails) {
        // Dialog 3 is removed before the info dialog is shown.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        this.outer.infoTitle = this.val$item.title;
        // Null details blank the artist, album and year. Genre is always blank here.
        if (trackDetails != null) {
            this.outer.infoArtist = trackDetails.artist;
            this.outer.infoAlbum = trackDetails.album;
            this.outer.infoYear = trackDetails.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoGenre = "";
        this.outer.infoFileName = this.val$item.fileName;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        AudioplayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
