package com.brirenex.lgunedannauralkp;

/**
 * Opens the titles dialog with blank track details.
 */
final class Audioplayer_1595571974_62c0eed446$18 implements Runnable {
  final Audioplayer_1595571974_62c0eed446 outer;

  final AudioItem item;

  Audioplayer_1595571974_62c0eed446$18(Audioplayer_1595571974_62c0eed446 outer,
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
    Audioplayer_1595571974_62c0eed446.access$5300(outer);
    Audioplayer_1595571974_62c0eed446.access$5500(outer);

    outer.editFileName = item.fileName;

    // Title, artist, album and image URL are blank. Only the file name and description come from
    // the item.
    outer.editTitle = "";
    outer.editArtist = "";
    outer.editAlbum = "";
    outer.editImageUrl = "";
    outer.editDescription = item.description;
    Audioplayer_1595571974_62c0eed446.access$5100(outer);
    outer.editPending = true;
    outer.showDialog(2);
  }
}
