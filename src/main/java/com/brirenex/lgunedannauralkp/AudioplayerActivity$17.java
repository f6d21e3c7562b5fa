package com.brirenex.lgunedannauralkp;

final class AudioplayerActivity$17 implements DialogCallback {

    final AudioItem audioItem;
    final AudioplayerActivity outer;

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onDetails(TrackDetails details) {

        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.infoTitle = audioItem.title;
        // details available
        if(details != null){
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoYear = details.year;
        } else {
            // no track details
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
    
        // The comment is always cleared, whether or not details were found.
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        AudioplayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
