/*
 * Passes the result of a track-info lookup for one AudioItem back to AudioplayerActivity and keeps
 * the error text for two error codes.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568039_0c306c327b$16 implements TrackInfoFetcher.ResultListener {
final AudioplayerActivity outer;
final AudioItem item;
Audioplayer_1595568039_0c306c327b$16(final AudioplayerActivity outer,
                        final AudioItem item){
    this.outer = outer;
    this.item = item;
}
@Override
public final void onResult(ProbeResult result) {
    outer.showTrackInfo(this.item, result);
}

@Override
public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 store the message; any other code is ignored.
    if(errorCode == -3 || errorCode == -1) {
        outer.trackInfoError = message;
    }
}
}
