/*
 * Callback that, when track details arrive, closes dialog 3 and cancels the pending track-info
 * task. It fills the activity's info fields from the item and the details, marks the info ready,
 * prepares the info dialog and opens dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class AudioplayerActivity$17 implements DialogCallback {

    final AudioItem audioItem;
    final AudioplayerActivity outer;

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {

        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        outer.infoTitle = audioItem.title;
        // details available
        if(details != null){
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoYear = details.year;
            outer.infoGenre = details.genre;
        } else {
            // no track details
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoGenre = "";
        }
    
        // The comment field is blanked on both paths because details never supply one here.
        outer.infoComment = "";
        outer.infoName = audioItem.name;
        outer.infoDescription = audioItem.description;
        outer.infoPath = audioItem.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.showDialog(2);
    }
}
