package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$17
    implements DialogCallback
{
	final AudioItem item;
	final AudioplayerActivity outer;
	
    Audioplayer_1595567792_6e7b2b936d$17(AudioplayerActivity outer, AudioItem item)
    {
		this.outer=outer;
        this.item = item;
    }

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackDetails leaves album, artist and
	 * genre blank, and the comment is cleared either way.
	 */
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        outer.infoTitle = item.title;
        if(trackDetails!=null)
        {
            outer.infoAlbum = trackDetails.album;
            outer.infoArtist = trackDetails.artist;
            outer.infoGenre = trackDetails.genre;
            outer.infoComment = "";
        } else {
			outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoGenre = "";
            outer.infoComment = "";
		}
        // Every field is set before prepareInfoDialog and showDialog(2), so the dialog is built from
        // this track's values.
        outer.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.showDialog(2);
	}
}
