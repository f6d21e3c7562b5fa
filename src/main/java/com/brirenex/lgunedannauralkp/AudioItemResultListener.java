package com.brirenex.lgunedannauralkp;

/**
 * Passes probe results for one AudioItem to its owner.
 */
final class AudioItemResultListener implements TrackProbe.ResultListener
{
  @Override
  public final void onResult(ProbeResult probeResult) {
    owner.onProbeResult(item, probeResult);
      }

  @Override
  public final void onMessage(String message, int code) {
    // only the messages of codes -3 and -1 are kept
    if(code == -3 || code == -1)
      owner.probeMessage = message;
}

AudioItemResultListener(Audioplayer_1595572097_f4a10d95b5 audioplayer_1595572097_f4a10d95b5, AudioItem audioitem)
{
    owner = audioplayer_1595572097_f4a10d95b5;
    item = audioitem;
      }

private final Audioplayer_1595572097_f4a10d95b5 owner;
private final AudioItem item;
}
