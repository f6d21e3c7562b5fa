package com.brirenex.lgunedannauralkp;

/**
 * Shows track info with only title and description, leaving artist, album, genre and comment
 * empty.
 */
final class AudioItemRunnable
implements Runnable
{
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.finishTrackInfoRequest();
    owner.prepareTrackInfoDialog();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    owner.updateTrackInfo();
    owner.infoUpdated = true;
    owner.showDialog(2);
  }

  AudioItemRunnable(Audioplayer_1595572097_f4a10d95b5 audioplayer_1595572097_f4a10d95b5, AudioItem audioitem)
  {
    owner = audioplayer_1595572097_f4a10d95b5;
    item = audioitem;
  }

  private final Audioplayer_1595572097_f4a10d95b5 owner;
  private final AudioItem item;
}
