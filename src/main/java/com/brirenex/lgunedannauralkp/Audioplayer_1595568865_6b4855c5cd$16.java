package com.brirenex.lgunedannauralkp;

/**
 * Result listener tied to one activity and one item; results go to showTrackInfo with that item.
 */
final class Audioplayer_1595568865_6b4855c5cd$16
    implements TrackInfoFetcher.ResultListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onResult(ProbeResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int nErrorCode)
    {
        // Only error codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
        if (nErrorCode == -3 || nErrorCode == -1)
            outer.trackInfoError = message;
    }

    Audioplayer_1595568865_6b4855c5cd$16(AudioplayerActivity activity,
        AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }
}
