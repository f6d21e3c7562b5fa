/*
 * Handles fetched track details for one item: it closes dialog 3, cancels the activity's pending
 * track info task, fills the info fields from the item and the details (empty strings when details
 * is null, comment always empty), applies them, marks the info ready, then prepares and shows
 * dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567182_ed3ddd7521$17 implements DialogCallback
{
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1595567182_ed3ddd7521$17(
		AudioplayerActivity outer,
		AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details)
	{
	    this.outer.removeDialog(3);

	    AudioplayerActivity.cancelTrackInfoTask(this.outer);

	    this.outer.infoTitle = this.item.title;

		if (details != null)
		{
		    this.outer.infoArtist = details.artist;
		    this.outer.infoAlbum = details.album;
		    this.outer.infoYear = details.year;
		}
		else
		{
		    this.outer.infoArtist = "";
		    this.outer.infoAlbum = "";
		    this.outer.infoYear = "";
		}

		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;

		AudioplayerActivity.applyTrackInfo(this.outer);

		// Set before prepareInfoDialog, so that call sees the filled fields.
		this.outer.infoReady = true;
		AudioplayerActivity.prepareInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
