package com.brirenex.lgunedannauralkp;

/**
 * On a track-details result, fills the activity's track fields from item and the details, applies
 * them and shows dialog 2.
 */
final class Audioplayer_Activity$17
    implements DialogCallback {

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        owner.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(owner);
        owner.infoTitle = item.title;
        // Null details leave artist, album and genre empty rather than keeping the previous
        // track's values.
        if (trackdetails != null) {
            owner.infoArtist = trackdetails.artist;
            owner.infoAlbum = trackdetails.album;
            owner.infoGenre = trackdetails.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        // The task is stopped above and dialog 2 prepared only after the fields have been applied.
        AudioplayerActivity.applyTrackInfo(owner);
        owner.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(owner);
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$17(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
