/*
 * Forwards a track-info lookup result for one audio item to the activity, or records the message
 * of some errors.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568107_2e11cf9a19$16 implements TrackInfoFetcher.ResultListener {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1595568107_2e11cf9a19$16(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ProbeResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                outer.trackInfoError = message;
        }
    }
}
