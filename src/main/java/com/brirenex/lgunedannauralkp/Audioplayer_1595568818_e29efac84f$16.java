/*
 * Passes one track's probe outcome to the activity: a result is shown for the item given at
 * construction, while an error only sets the activity's trackInfoError text.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568818_e29efac84f$16
implements TrackInfoFetcher.ResultListener
{
    final AudioplayerActivity activity;

    final AudioItem item;
    Audioplayer_1595568818_e29efac84f$16(
        AudioplayerActivity audioActivity, AudioItem audioItem
    )
    {
        activity = audioActivity;
        item = audioItem;
    }
    @Override
    public final void onResult(ProbeResult result)
    {
        activity.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 are kept in trackInfoError. All other errors are dropped.
     */
    @Override
    public final void onError(String message, int code)
    {
        if((code == -3) || (code == -1))
            activity.trackInfoError = message;
    }
}
