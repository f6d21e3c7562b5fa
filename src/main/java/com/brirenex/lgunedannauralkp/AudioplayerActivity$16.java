package com.brirenex.lgunedannauralkp;

final class AudioplayerActivity$16 implements AudioProber.ResultListener {

   final AudioItem audioItem;
   final AudioplayerActivity outer;

   AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
      outer = activity;
      audioItem = item;
   }

   @Override
   public final void onResult(final ProbeResult probeResult) {
      // Passes the probed item along with its result.
      AudioplayerActivity.access$3300(outer, audioItem, probeResult);
   }

   @Override
   public final void onError(String title, int errorCode) {
      // Only error codes -3 and -1 record the title. All other codes are ignored.
      if (errorCode == -3 || errorCode == -1) {
         outer.probeErrorTitle = title;
      }
   }
}
