package com.brirenex.lgunedannauralkp;

/**
 * Fills the info dialog for one item. A null TrackDetails leaves artist, album and description empty;
 * title and location always come from the item.
 */
final class Audioplayer_1595571760_823bf235d0$17 implements DialogCallback
{
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	Audioplayer_1595571760_823bf235d0$17(
		final AudioplayerActivity activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackInfo)
	{
		// dialog 3 is shown while the track info is fetched, dialog 2 shows it
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
		activity.infoTitle = audioItem.title;
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoDescription = trackInfo.description;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoDescription = "";
		}
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		AudioplayerActivity.applyTrackInfo(activity);
		// Set before dialog 2 is shown.
		activity.infoReady = true;
		AudioplayerActivity.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
}
