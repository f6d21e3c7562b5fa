/*
 * Hands a track-info fetch result for one audio item to the owner activity. On error, it only
 * records the message on the activity and shows nothing itself.
 */
package com.brirenex.lgunedannauralkp;

final class AudioItemResultListener implements TrackInfoFetcher.ResultListener
{
  @Override
  public final void onResult(ProbeResult probeResult) {
    owner.showTrackInfo(item, probeResult);
      }

  @Override
  public final void onError(String message, int code) {
    // only the messages of codes -3 and -1 are kept
    if(code == -3 || code == -1)
      owner.trackInfoError = message;
}

AudioItemResultListener(AudioplayerActivity activity, AudioItem audioitem)
{
    owner = activity;
    item = audioitem;
      }

private final AudioplayerActivity owner;
private final AudioItem item;
}
