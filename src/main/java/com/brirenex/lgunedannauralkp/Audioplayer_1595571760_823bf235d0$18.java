package com.brirenex.lgunedannauralkp;

/**
 * Shows the info dialog with only title and location from the item. Unlike the TrackInfo path, the
 * service stops before the fields are set.
 */
final class Audioplayer_1595571760_823bf235d0$18 implements Runnable
{
	final Audioplayer_1595571760_823bf235d0  activity;
	final AudioItem                          audioItem;

	Audioplayer_1595571760_823bf235d0$18(
		final Audioplayer_1595571760_823bf235d0  activity, final AudioItem        audioItem)
	{
		this.activity                                          = activity;
		this.audioItem                                         = audioItem;
	}

	@Override public final void run()
	{
		// dialog 3 is shown while the track info is fetched, dialog 2 shows it
		activity.removeDialog(3);
		activity.disablePostTrackInfo();
		activity.stopServiceIfPlaying();
		activity.dialogTitle       = audioItem.title;
		activity.dialogArtist      = "";
		activity.dialogAlbum       = "";
		activity.dialogDescription = "";
		activity.dialogComment     = "";
		activity.dialogLocation    = audioItem.location;

		activity.firePostTrackInfo();
		activity.trackInfoShown    = true;
		activity.showDialog(2);
	}
}
