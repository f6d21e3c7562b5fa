/*
 * Passes a track-info fetch result to the activity's showTrackInfo for the given item; on error,
 * only error types -3 and -1 store the message in the activity's trackInfoError field, and every
 * other type is dropped.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595571834_aed2d0f64c$16
    implements
      TrackInfoFetcher.ResultListener
{
    
    final AudioplayerActivity
        outer;
    
    final AudioItem
        item;
    
    
    Audioplayer_1595571834_aed2d0f64c$16(AudioplayerActivity outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(ProbeResult result) {
        outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String msg, int errType) {
        switch (errType) {
            case -3:
            case -1:
                outer.trackInfoError
                        = msg;
                break;
            default:
                break;
        }
    }
}
