package com.brirenex.lgunedannauralkp;

/**
 * Receives the result of fetching the track info of an item.
 */
final class AudioplayerActivity$16 implements TrackInfoFetcher.ResultListener {

   final AudioItem audioItem;
   final AudioplayerActivity outer;

   AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
      outer = activity;
      audioItem = item;
   }

   @Override
   public final void onResult(final ProbeResult probeResult) {
      // Passes the probed item along with its result.
      outer.showTrackInfo(audioItem, probeResult);
   }

   @Override
   public final void onError(String message, int errorCode) {
      // Only error codes -3 and -1 record the message. All other codes are ignored.
      if (errorCode == -3 || errorCode == -1) {
         outer.trackInfoError = message;
      }
   }
}
