/*
 * Forwards a probe result for the item it was created with to the activity's showTrackInfo; on
 * error it stores the message in trackInfoError only for codes -3 and -1 and drops all others.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567974_08bbae331e$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1595567974_08bbae331e$16(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.trackInfoError = message;
        }
    }
}
