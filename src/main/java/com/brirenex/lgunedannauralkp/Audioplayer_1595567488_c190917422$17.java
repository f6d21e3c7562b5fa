package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567488_c190917422$17 implements DialogCallback {
	
	final Audioplayer_1595567488_c190917422 owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$17 (Audioplayer_1595567488_c190917422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the owner's detail fields from details and opens dialog 2 after removing dialog 3.
	 */
	@Override
	public final void onTrackDetails (TrackDetails details) {
		owner.removeDialog (3);
		Audioplayer_1595567488_c190917422.access$5300 (owner);
		owner.detailTitle = item.title;
		// With null details, artist, album and genre become empty strings rather than null.
		if (details != null) {
			owner.detailArtist = details.artist;
			owner.detailAlbum = details.album;
			owner.detailGenre = details.genre;
		} else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		// The comment is always cleared, whatever details holds.
		owner.detailComment = "";
		owner.detailDescription = item.description;
		
		Audioplayer_1595567488_c190917422.access$5100 (owner);
		
		// detailsReady is set before showDialog so the dialog sees the filled fields.
		owner.detailsReady = true;
		Audioplayer_1595567488_c190917422.access$5500 (owner);
		owner.showDialog (2);
	}
	
}
