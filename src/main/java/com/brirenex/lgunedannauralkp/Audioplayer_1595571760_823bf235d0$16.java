package com.brirenex.lgunedannauralkp;

/**
 * Bound to one audio item. A result goes to showTrackInfo; an error at most records the message on
 * the activity.
 */
final class Audioplayer_1595571760_823bf235d0$16
	implements TrackInfoFetcher.ResultListener
{
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	Audioplayer_1595571760_823bf235d0$16(final AudioplayerActivity activity,
		final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ProbeResult result)
	{
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String message, final int resultCode)
	{
		// only these result codes keep the message
		if (resultCode == -3 ||
			resultCode == -1) {
			activity.trackInfoError = message;
		}
	}
}
