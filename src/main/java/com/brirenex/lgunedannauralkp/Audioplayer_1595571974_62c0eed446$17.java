package com.brirenex.lgunedannauralkp;

/**
 * Receives loaded track details and opens the titles dialog with them, or
 * with blank details if none could be loaded.
 */
final class Audioplayer_1595571974_62c0eed446$17 implements DialogCallback {
  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1595571974_62c0eed446$17(AudioplayerActivity outer,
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

    AudioplayerActivity.cancelTrackInfoTask(outer);

    outer.infoName = item.name;

    // Null details give blank fields, so dialog 2 still opens.
    if (trackDetails != null)
    {
      outer.infoTitle = trackDetails.title;
      outer.infoArtist = trackDetails.artist;
      outer.infoAlbum = trackDetails.album;
    }
    else
    {
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
    }
    // The comment is always blank, whether or not details loaded.
    outer.infoComment = "";
    outer.infoDescription = item.description;

    AudioplayerActivity.applyTrackInfo(outer);
    // All edit fields are filled before showDialog, so the dialog reads complete values.
    outer.infoReady = true;
    AudioplayerActivity.prepareInfoDialog(outer);
    outer.showDialog(2);
  }
}
