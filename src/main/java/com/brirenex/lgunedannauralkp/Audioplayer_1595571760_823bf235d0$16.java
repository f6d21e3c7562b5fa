package com.brirenex.lgunedannauralkp;

/**
 * Bound to one audio item. A result goes to processTrackInfo; an error at most records the url on
 * the activity.
 */
final class Audioplayer_1595571760_823bf235d0$16
	implements TrackInfoLoader.DownloadListener
{
	final Audioplayer_1595571760_823bf235d0 activity;
	final AudioItem audioItem;

	Audioplayer_1595571760_823bf235d0$16(final Audioplayer_1595571760_823bf235d0 paramActivity,
		final AudioItem paramAudioItem) {
		activity = paramActivity;
		audioItem = paramAudioItem;
	}

	@Override
	public final void onLoaded(final LoadResult result)
	{
		activity.processTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String url, final int resultCode)
	{
		// only these result codes keep the url
		if (resultCode == -3 ||
			resultCode == -1) {
			activity.failedUrl = url;
		}
	}
}
