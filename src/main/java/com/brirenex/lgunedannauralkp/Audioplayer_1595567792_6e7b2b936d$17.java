package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567792_6e7b2b936d$17
    implements DialogCallback
{
	final AudioItem val$a;
	final Audioplayer_1595567792_6e7b2b936d this$0;
	
    Audioplayer_1595567792_6e7b2b936d$17(Audioplayer_1595567792_6e7b2b936d this$0, AudioItem item)
    {
		this.this$0=this$0;
        val$a = item;
    }

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackDetails leaves album, artist and
	 * genre blank, and lyrics are cleared either way.
	 */
	@Override
	public final void onTrackInfo(TrackDetails trackDetails) {
		this$0.removeDialog(3);
        Audioplayer_1595567792_6e7b2b936d.hideLoadingState(this$0);
        this$0.title = val$a.title;
        if(trackDetails!=null)
        {
            this$0.album = trackDetails.album;
            this$0.artist = trackDetails.artist;
            this$0.genre = trackDetails.genre;
            this$0.lyrics = "";
        } else {
			this$0.album = "";
            this$0.artist = "";
            this$0.genre = "";
            this$0.lyrics = "";
		}
        // Every field is set before prepareDialog and showDialog(2), so the dialog is built from
        // this track's values.
        this$0.url = val$a.url;
        this$0.clearTrackFields();
        this$0.trackInfoLoaded = true;
        Audioplayer_1595567792_6e7b2b936d.prepareDialog(this$0);
        this$0.showDialog(2);
	}
}
