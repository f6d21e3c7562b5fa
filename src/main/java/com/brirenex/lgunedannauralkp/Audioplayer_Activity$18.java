package com.brirenex.lgunedannauralkp;

/**
 * Same flow as Audioplayer_Activity$17 without track details. Every field except title and
 * location is cleared.
 */
final class Audioplayer_Activity$18
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseLocks();
        // Here the locks are reacquired before the download starts, unlike in
        // Audioplayer_Activity$17.
        owner.acquireLocks();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.initiateDownload();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
