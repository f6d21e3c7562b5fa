package com.brirenex.lgunedannauralkp;

/**
 * Return from loading a file.
 */
final class Audioplayer_1595571974_62c0eed446$16 implements TrackInfoFetcher.ResultListener {
  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1595571974_62c0eed446$16(AudioplayerActivity outer,
      AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ProbeResult result)
  {
    // The result is passed to the outer class together with the item that was being loaded.
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only messages with code -3 or -1 are kept. Messages with any other code are dropped.
    if (code == -3
        || code == -1)
    {
      // keep the message for later
      outer.trackInfoError = message;
    }
  }
}
