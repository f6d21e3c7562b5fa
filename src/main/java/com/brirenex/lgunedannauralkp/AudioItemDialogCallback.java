/*
 * Receives the fetched track details for one audio item, closes dialog 3 and cancels the owner's
 * track-info task, fills the owner activity's info fields from the item and the details, marks
 * them ready, then shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class AudioItemDialogCallback implements DialogCallback
{

@Override
public final void onTrackDetails(TrackDetails trackDetails) {
    owner.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTask(owner);
    owner.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and genre left blank.
    if(trackDetails != null)
    {
        owner.infoArtist = trackDetails.artist;
        owner.infoAlbum = trackDetails.album;
        owner.infoGenre = trackDetails.genre;
    } else
    {
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    AudioplayerActivity.applyTrackInfo(owner);
    owner.infoReady = true;
    AudioplayerActivity.prepareInfoDialog(owner);
    owner.showDialog(2);
    }

AudioItemDialogCallback(AudioplayerActivity activity, AudioItem audioitem)
{
    owner = activity;
    item = audioitem;
    }

private final AudioplayerActivity owner;
private final AudioItem item;
}
