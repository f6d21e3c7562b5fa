/*
 * Handles the track details delivered for one item: it closes dialog 3, stops the pending
 * track-info task, fills the activity's info fields and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568222_4adfbc6d1d$17
		implements
		DialogCallback
		{
		final AudioplayerActivity	outer;
		final AudioItem			item;

		Audioplayer_1595568222_4adfbc6d1d$17(AudioplayerActivity outer,
				AudioItem item)
				{
				this.outer = outer;
				this.item = item;
				}

		@Override
		public final void onTrackDetails(TrackDetails trackDetails)
				{
				outer.removeDialog(3);
				AudioplayerActivity.cancelTrackInfoTask(outer);
				outer.infoPath = item.path;
				// A null result still opens the dialog, with empty title, artist and album and
				// only the path and name filled.
				if(trackDetails != null)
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
				outer.infoComment = "";
				outer.infoName = item.name;
				AudioplayerActivity.applyTrackInfo(outer);
				outer.infoReady = true;
				AudioplayerActivity.prepareInfoDialog(outer);
				outer.showDialog(2);
				}
		}
