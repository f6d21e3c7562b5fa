package com.brirenex.lgunedannauralkp;

/**
 * Opens the titles dialog with blank track details.
 */
final class Audioplayer_1595571974_62c0eed446$18 implements Runnable {
  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1595571974_62c0eed446$18(AudioplayerActivity outer,
      AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, as in the loaded case.
    outer.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTask(outer);
    AudioplayerActivity.prepareInfoDialog(outer);

    outer.infoName = item.name;

    // Title, artist, album and comment are blank. Only the file name and description come from
    // the item.
    outer.infoTitle = "";
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.applyTrackInfo(outer);
    outer.infoReady = true;
    outer.showDialog(2);
  }
}
