package com.brirenex.lgunedannauralkp;

/**
 * On a track-details result, fills the activity's track fields from item and the details, starts
 * the download and shows dialog 2.
 */
final class Audioplayer_Activity$17
    implements DialogCallback {

    @Override
    public final void onResult(TrackDetails trackdetails) {
        owner.removeDialog(3);
        owner.releaseLocks();
        owner.trackTitle = item.title;
        // Null details leave artist, album and genre empty rather than keeping the previous
        // track's values.
        if (trackdetails != null) {
            owner.trackArtist = trackdetails.artist;
            owner.trackAlbum = trackdetails.album;
            owner.trackGenre = trackdetails.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        // Locks are released above and reacquired only after the download has been started.
        owner.initiateDownload();
        owner.trackInfoShown = true;
        owner.acquireLocks();
        owner.showDialog(2);
    }

    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
