/*
 * When track details arrive for one item, this closes dialog 3, stops the track-info task and
 * fills the activity's info fields from the details, or with empty strings when the details are
 * null. It then opens dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568865_6b4855c5cd$17
    implements DialogCallback
{
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails track)
    {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        outer.infoTitle = item.title;
        if (track != null)
        {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoGenre = track.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // Comment and path do not depend on the details: the comment is always empty and the path
        // comes from the item.
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        // Here prepareInfoDialog runs after infoReady is set; the $18 path calls it before the
        // fields are filled.
        outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$17(AudioplayerActivity activity,
        AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }
}
