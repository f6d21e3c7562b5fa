package com.brirenex.lgunedannauralkp;

/**
 * Fills the info fields for one item from fetched track details, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1595568865_6b4855c5cd$17
    implements DialogCallback
{
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackDetails(TrackDetails track)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        this$0.infoTitle = val$item.title;
        // Missing details become empty strings, so no text is left over from an earlier item.
        if (track != null)
        {
            this$0.infoArtist = track.artist;
            this$0.infoAlbum = track.album;
            this$0.infoGenre = track.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        // Here prepareInfoDialog runs after infoReady is set; the $18 path calls it before the
        // fields are filled.
        this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$17(AudioplayerActivity activity,
        AudioItem item)
    {
        super();
        this$0 = activity;
        val$item = item;
    }
}
