package com.brirenex.lgunedannauralkp;

/**
 * Fills the info dialog for one item. A null TrackInfo leaves artist, album and description empty;
 * title and location always come from the item.
 */
final class Audioplayer_1595571760_823bf235d0$17 implements TrackInfoListener
{
	final Audioplayer_1595571760_823bf235d0 activity;
	final AudioItem audioItem;

	Audioplayer_1595571760_823bf235d0$17(
		final Audioplayer_1595571760_823bf235d0 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// dialog 3 is shown while the track info is fetched, dialog 2 shows it
		activity.removeDialog(3);
		activity.disablePostTrackInfo();
		activity.dialogTitle = audioItem.title;
		if (trackInfo != null)
		{
			activity.dialogArtist = trackInfo.artist;
			activity.dialogAlbum = trackInfo.album;
			activity.dialogDescription = trackInfo.description;
		}
		else
		{
			activity.dialogArtist = "";
			activity.dialogAlbum = "";
			activity.dialogDescription = "";
		}
		activity.dialogComment = "";
		activity.dialogLocation = audioItem.location;
		activity.firePostTrackInfo();
		// Set before dialog 2 is shown.
		activity.trackInfoShown = true;
		activity.stopServiceIfPlaying();
		activity.showDialog(2);
	}
}
