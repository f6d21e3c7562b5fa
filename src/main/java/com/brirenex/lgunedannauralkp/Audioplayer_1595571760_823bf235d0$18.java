package com.brirenex.lgunedannauralkp;

/**
 * Shows the info dialog with only title and location from the item. Unlike the TrackDetails path, the
 * dialog is prepared before the fields are set.
 */
final class Audioplayer_1595571760_823bf235d0$18 implements Runnable
{
	final AudioplayerActivity  activity;
	final AudioItem                          audioItem;

	Audioplayer_1595571760_823bf235d0$18(
		final AudioplayerActivity  activity, final AudioItem        audioItem)
	{
		this.activity                                          = activity;
		this.audioItem                                         = audioItem;
	}

	@Override public final void run()
	{
		// dialog 3 is shown while the track info is fetched, dialog 2 shows it
		activity.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTask(activity);
		AudioplayerActivity.prepareInfoDialog(activity);
		activity.infoTitle       = audioItem.title;
		activity.infoArtist      = "";
		activity.infoAlbum       = "";
		activity.infoDescription = "";
		activity.infoComment     = "";
		activity.infoPath    = audioItem.path;

		AudioplayerActivity.applyTrackInfo(activity);
		activity.infoReady    = true;
		activity.showDialog(2);
	}
}
