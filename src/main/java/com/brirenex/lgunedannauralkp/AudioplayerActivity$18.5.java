package com.brirenex.lgunedannauralkp;

/**
 * Same result as a null-details call in AudioplayerActivity$17, except that access$5500 runs here
 * before the fields are filled and before infoReady is set.
 */
final class AudioplayerActivity$18 implements Runnable
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		AudioplayerActivity.access$5500(this$0);
		this$0.selectedTitle = val$item.title;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.selectedLocation = val$item.location;
		AudioplayerActivity.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
