package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$17
    implements DialogCallback
{
	final AudioItem val$a;
	final AudioplayerActivity this$0;
	
    Audioplayer_1595567792_6e7b2b936d$17(AudioplayerActivity this$0, AudioItem item)
    {
		this.this$0=this$0;
        val$a = item;
    }

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackDetails leaves album, artist and
	 * genre blank, and the comment is cleared either way.
	 */
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        this$0.infoTitle = val$a.title;
        if(trackDetails!=null)
        {
            this$0.infoAlbum = trackDetails.album;
            this$0.infoArtist = trackDetails.artist;
            this$0.infoGenre = trackDetails.genre;
            this$0.infoComment = "";
        } else {
			this$0.infoAlbum = "";
            this$0.infoArtist = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
		}
        // Every field is set before prepareInfoDialog and showDialog(2), so the dialog is built from
        // this track's values.
        this$0.infoPath = val$a.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.showDialog(2);
	}
}
