package com.brirenex.lgunedannauralkp;

/**
 * Probe listener bound to a single item; a result is passed on with that item, and errors of other
 * codes are dropped without touching trackInfoError.
 */
final class Audioplayer_1595567792_6e7b2b936d$16 implements TrackInfoFetcher.ResultListener
{
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1595567792_6e7b2b936d$16(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onResult(ProbeResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String msg, final int code) {
		// only these error codes keep their message
		if(code == -3 || code == -1)
			outer.trackInfoError = msg;
	}


}
