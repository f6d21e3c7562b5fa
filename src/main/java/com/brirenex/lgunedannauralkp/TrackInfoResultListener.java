/*
 * Passes TrackInfoFetcher results to an AudioplayerActivity: a result goes with this listener's
 * AudioItem to showTrackInfo, and an error only records its message.
 */
package com.brirenex.lgunedannauralkp;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity activity;
    private final AudioItem item;

    TrackInfoResultListener(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(final String message, final int codeError) {
        // Only codes -3 and -1 store the message in trackInfoError; other codes leave it
        // unchanged.
        if (codeError != -3 && codeError != -1) {
            return;
        }
        this.activity.trackInfoError = message;

    }

    @Override
    public void onResult(final ProbeResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
