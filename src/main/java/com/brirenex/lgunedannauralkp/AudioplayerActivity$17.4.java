package com.brirenex.lgunedannauralkp;

/**
 * Fills the track info fields from the item and its details, then shows dialog 2.
 */
final class AudioplayerActivity$17 implements DialogCallback {

    final AudioplayerActivity outer;
    final AudioItem  item;

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {

        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        // With no details, artist, album and year are empty strings, never null.
        if(trackDetails != null)
        {
            outer.infoArtist = trackDetails.artist;
            outer.infoAlbum = trackDetails.album;
            outer.infoYear = trackDetails.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoExtra = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.access$5100(outer);
        // Set before showDialog so the dialog sees complete info.
        outer.trackInfoReady = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity outer, AudioItem _item) {
        this.outer = outer;
        item = _item;

    }
}
