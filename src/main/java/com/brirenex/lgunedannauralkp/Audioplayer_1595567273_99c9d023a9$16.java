/*
 * Forwards the outcome of a track-info lookup to the activity that started it, holding both the
 * activity and the item being inspected. A result is shown through showTrackInfo for that item; an
 * error can only update the activity's stored message.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567273_99c9d023a9$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem audioItem;

    Audioplayer_1595567273_99c9d023a9$16(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        // The item captured at construction is passed along, so the result is shown for the track
        // the lookup was started for.
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(final String errorMsg, int code) {
        // only these two failure codes keep the error message
        if (code == -3 || code == -1) {
            activity.trackInfoError = errorMsg;
        }
    }
}
