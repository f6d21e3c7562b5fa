package com.brirenex.lgunedannauralkp;

/**
 * Passes fetch results for one item back to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoFetcher.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem val$item;
    
    AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem val$item) {
        super();
        this.outer = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoadResult(final ProbeResult probeResult) {
        AudioplayerActivity.access$3300(this.outer, this.val$item, probeResult);
    }
    
    @Override
    public final void onPathResult(final String s, int error) {
        // Only codes -3 and -1 record the path in failedTrackPath. Other codes leave it unchanged.
        if (error == -3 || error == -1) {
            this.outer.failedTrackPath = s;
        }
    }
}
