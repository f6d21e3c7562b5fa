package com.brirenex.lgunedannauralkp;

/**
 * Receives loaded track details and opens the titles dialog with them, or
 * with blank details if none could be loaded.
 */
final class Audioplayer_1595571974_62c0eed446$17 implements DialogCallback {
  final Audioplayer_1595571974_62c0eed446 outer;

  final AudioItem item;

  Audioplayer_1595571974_62c0eed446$17(Audioplayer_1595571974_62c0eed446 outer,
      AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never open at once.
    outer.removeDialog(3);

    Audioplayer_1595571974_62c0eed446.access$5300(outer);

    outer.editFileName = item.fileName;

    // Null details give blank fields, so dialog 2 still opens.
    if (trackDetails != null)
    {
      outer.editTitle = trackDetails.title;
      outer.editArtist = trackDetails.artist;
      outer.editAlbum = trackDetails.album;
    }
    else
    {
      outer.editTitle = "";
      outer.editArtist = "";
      outer.editAlbum = "";
    }
    // The image URL is always blank, whether or not details loaded.
    outer.editImageUrl = "";
    outer.editDescription = item.description;

    Audioplayer_1595571974_62c0eed446.access$5100(outer);
    // All edit fields are filled before showDialog, so the dialog reads complete values.
    outer.editPending = true;
    Audioplayer_1595571974_62c0eed446.access$5500(outer);
    outer.showDialog(2);
  }
}
