/*
 * Receives the outcome of a track-info fetch for one item: a result goes to the activity for
 * display, and an error message is kept only for some codes.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568222_4adfbc6d1d$16
		implements
		TrackInfoFetcher.ResultListener
		{
		final AudioplayerActivity	outer;
		final AudioItem			item;

		Audioplayer_1595568222_4adfbc6d1d$16(AudioplayerActivity outer,
				AudioItem item)
				{
				this.outer = outer;
				this.item = item;
				}

		@Override
		public final void onResult(ProbeResult probeResult)
				{
				outer.showTrackInfo(item, probeResult);
				}

		@Override
		public final void onError(final String message, int error)
				{
				// For codes other than -3 and -1, trackInfoError is left unchanged.
				if(error == -3 || error == -1)
					{
					outer.trackInfoError = message;
					}
				}
		}
