package com.brirenex.lgunedannauralkp;

/**
 * Forwards track info results for one item to the outer class.
 */
final class Audioplayer_1595571834_aed2d0f64c$16
    implements
      TrackInfoFetcher.ResultListener
{
    
    final AudioplayerActivity
        this$0;
    
    final AudioItem
        val$item;
    
    
    Audioplayer_1595571834_aed2d0f64c$16(AudioplayerActivity this$0,
                                         AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(ProbeResult result) {
        this$0.showTrackInfo(val$item, result);
    }
    
    @Override
    public final void onError(String msg, int errType) {
        // Only error types -3 and -1 store the message. All other types are ignored, and the
        // earlier trackInfoError stays as it was.
        switch (errType) {
            case -3:
            case -1:
                this$0.trackInfoError
                        = msg;
                break;
            default:
                break;
        }
    }
}
