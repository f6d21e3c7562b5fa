package com.brirenex.lgunedannauralkp;

/**
 * Receives the result of fetching the track info of an item.
 */
final class AudioplayerActivity$16 implements TrackInfoFetcher.ResultListener
{

	final AudioplayerActivity this$0;

	final AudioItem val$item;

	AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ProbeResult probe)
	{
		AudioplayerActivity.access$3300(this$0, val$item, probe);
	}

	@Override
	public final void onError(String error, int status)
	{
		// Only status codes -3 and -1 keep the error message. Any other status is ignored.
		if (status == -3 || status == -1)
		{
			this$0.fetchError = error;
		}
	}
}
