/*
 * Opens the info dialog for an audio item without fetched details: it closes dialog 3, cancels the
 * track-info task, fills title and description from the item with the other fields blank, then
 * marks the info ready and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class AudioItemRunnable
implements Runnable
{
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTask(owner);
    AudioplayerActivity.prepareInfoDialog(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    AudioplayerActivity.applyTrackInfo(owner);
    owner.infoReady = true;
    owner.showDialog(2);
  }

  AudioItemRunnable(AudioplayerActivity activity, AudioItem audioitem)
  {
    owner = activity;
    item = audioitem;
  }

  private final AudioplayerActivity owner;
  private final AudioItem item;
}
