package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567488_c190917422$18 implements Runnable {
	
	final Audioplayer_1595567488_c190917422 owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$18 (Audioplayer_1595567488_c190917422 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fallback with no details: only title and description come from item, and the rest are blank.
	 */
	@Override
	public final void run () {
		owner.removeDialog (3);
		Audioplayer_1595567488_c190917422.access$5300 (owner);
		Audioplayer_1595567488_c190917422.access$5500 (owner);
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailDescription = item.description;
		
		Audioplayer_1595567488_c190917422.access$5100 (owner);
		
		// Set before showDialog(2) so the dialog treats the fields as ready.
		owner.detailsReady = true;
		owner.showDialog (2);
	}
	
}
