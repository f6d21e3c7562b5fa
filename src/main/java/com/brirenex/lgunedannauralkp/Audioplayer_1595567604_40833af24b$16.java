/*
 * Receives the result of a track-info probe for one AudioItem and hands it to the activity to
 * display; on error it stores the message only for codes -3 and -1 and ignores all others.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567604_40833af24b$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity outer;

    private final AudioItem item;

    Audioplayer_1595567604_40833af24b$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ProbeResult probeResult) {
        this.outer.showTrackInfo(this.item, probeResult);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.outer.trackInfoError = message;
        }
    }
}
