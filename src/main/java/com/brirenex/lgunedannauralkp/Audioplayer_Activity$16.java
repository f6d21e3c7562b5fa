/*
 * Relays TrackInfoFetcher callbacks for one AudioItem to its activity, where results go to
 * showTrackInfo and errors can only record a message.
 */
package com.brirenex.lgunedannauralkp;

/**
 * Forwards a probe result for item to the activity.
 */
final class Audioplayer_Activity$16
    implements TrackInfoFetcher.ResultListener {

    @Override
    public final void onResult(ProbeResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code are dropped and leave trackInfoError unchanged.
        if (code == -3 || code == -1) {
            owner.trackInfoError = message;
        }
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
