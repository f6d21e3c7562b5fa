/*
 * When track details arrive, closes dialog 3, cancels the track info task, fills the activity's
 * info fields from the item and the details, and shows dialog 2. Null details leave artist, album
 * and year empty; the comment is always emptied.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567974_08bbae331e$17 implements DialogCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1595567974_08bbae331e$17(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        outer.infoTitle = item.title;
        if (trackdetails != null) {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoYear = trackdetails.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        // applyTrackInfo and prepareInfoDialog run only after every info field is set, with
        // infoReady set between them.
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.showDialog(2);
    }
}
