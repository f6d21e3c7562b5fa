package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567182_ed3ddd7521$17 implements DialogCallback
{
	final Audioplayer_1595567182_ed3ddd7521 outer;
	final AudioItem item;
	
	Audioplayer_1595567182_ed3ddd7521$17(
		Audioplayer_1595567182_ed3ddd7521 outer,
		AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackDetails details)
	{
	    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
	    this.outer.removeDialog(3);

	    Audioplayer_1595567182_ed3ddd7521.access$5300(this.outer);

	    this.outer.detailsTitle = this.item.title;

		// Without details, artist, album and year become empty strings rather than keeping earlier
		// values.
		if (details != null)
		{
		    this.outer.detailsArtist = details.artist;
		    this.outer.detailsAlbum = details.album;
		    this.outer.detailsYear = details.year;
		}
		else
		{
		    this.outer.detailsArtist = "";
		    this.outer.detailsAlbum = "";
		    this.outer.detailsYear = "";
		}

		// Notes are always cleared; title and location always come from the item.
		this.outer.detailsNotes = "";
		this.outer.detailsLocation = this.item.location;

		Audioplayer_1595567182_ed3ddd7521.access$5100(this.outer);

		this.outer.showingDetails = true;
		Audioplayer_1595567182_ed3ddd7521.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
