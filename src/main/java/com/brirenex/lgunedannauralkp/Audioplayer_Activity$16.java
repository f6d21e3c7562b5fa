package com.brirenex.lgunedannauralkp;

/**
 * Forwards a probe result for item to the activity.
 */
final class Audioplayer_Activity$16
    implements TrackInfoFetcher.ResultListener {

    @Override
    public final void onResult(ProbeResult loadresult) {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message as the activity's error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            owner.trackInfoError = s;
        }
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
