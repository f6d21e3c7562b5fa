package com.brirenex.lgunedannauralkp;

/**
 * Fills the track info fields from the fetched details, or with empty
 * values when there are none, and shows the track info dialog.
 */
final class AudioplayerActivity$17 implements DialogCallback
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.selectedTitle = val$item.title;
		if (details != null)
		{
			this$0.infoTitle = details.title;
			this$0.infoArtist = details.artist;
			this$0.infoAlbum = details.album;
		} else
		{
			// Without details the fields become empty strings, so they never keep a previous
			// track's values or stay null.
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		// The comment is always cleared, since details supply only title, artist and album.
		this$0.infoComment = "";
		this$0.selectedLocation = val$item.location;
		AudioplayerActivity.access$5100(this$0);
		this$0.infoReady = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
