package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568222_4adfbc6d1d$16
		implements
		TrackInfoFetcher.ResultListener
		{
		final /* synthetic */ Audioplayer_1595568222_4adfbc6d1d	outer;
		final /* synthetic */ AudioItem			item;

		Audioplayer_1595568222_4adfbc6d1d$16(Audioplayer_1595568222_4adfbc6d1d outer,
				AudioItem item)
				{
				this.outer = outer;
				this.item = item;
				}

		@Override
		public final void onResult(ProbeResult probeResult)
				{
				Audioplayer_1595568222_4adfbc6d1d.access$3300(outer, item, probeResult);
				}

		@Override
		public final void onError(final String message, int error)
				{
				// Only error codes -3 and -1 record a message. All other codes are ignored.
				if(error == -3 || error == -1)
					{
					outer.trackInfoError = message;
					}
				}
		}
