package com.brirenex.lgunedannauralkp;

/**
 * Probe listener bound to a single item; a result is passed on with that item, and errors of other
 * codes are dropped without touching trackInfoError.
 */
final class Audioplayer_1595567792_6e7b2b936d$16 implements TrackInfoFetcher.ResultListener
{
    final AudioItem val$a;
    final AudioplayerActivity this$0;

    Audioplayer_1595567792_6e7b2b936d$16(AudioplayerActivity this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$a = item;
    }

	@Override
	public final void onResult(ProbeResult result) {
		this$0.showTrackInfo(val$a, result);
	}

	@Override
	public final void onError(final String msg, final int code) {
		// only these error codes keep their message
		if(code == -3 || code == -1)
			this$0.trackInfoError = msg;
	}


}
