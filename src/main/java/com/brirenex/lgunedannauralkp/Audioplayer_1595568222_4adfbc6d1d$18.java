/*
 * Opens the info dialog for one item when only its path and name are known: it closes dialog 3,
 * stops the track-info task, blanks title, artist, album and comment, and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568222_4adfbc6d1d$18 implements Runnable {
	final AudioplayerActivity	outer;
	final AudioItem			item;

	Audioplayer_1595568222_4adfbc6d1d$18(AudioplayerActivity outer,
			AudioItem item)
			{
			this.outer = outer;
			this.item = item;
			}

	@Override
	public final void run()
			{
			outer.removeDialog(3);
			AudioplayerActivity.cancelTrackInfoTask(outer);
			// Unlike the details callback, this prepares the dialog before the fields are filled.
			AudioplayerActivity.prepareInfoDialog(outer);
			outer.infoPath = item.path;
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
			outer.infoName = item.name;
			AudioplayerActivity.applyTrackInfo(outer);
			outer.infoReady = true;
			outer.showDialog(2);
			}
	}
