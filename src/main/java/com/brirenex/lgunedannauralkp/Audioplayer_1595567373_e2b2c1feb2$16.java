/*
 * Receives the result of a track-info fetch for one AudioItem. A result goes with the item to
 * showTrackInfo, and an error message is stored on the activity for codes -1 and -3 only.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567373_e2b2c1feb2$16 implements TrackInfoFetcher.ResultListener {
    final AudioItem item;

    Audioplayer_1595567373_e2b2c1feb2$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final AudioplayerActivity activity;

    @Override
    public final void onResult(ProbeResult result) {
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two codes record the message. All other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
			activity.trackInfoError = message;
        }
    }
}
