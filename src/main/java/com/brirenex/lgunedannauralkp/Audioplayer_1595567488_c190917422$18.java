/*
 * Runnable that shows dialog 2 for one item with only its title and description filled in, and
 * artist, album, genre and comment cleared.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567488_c190917422$18 implements Runnable {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$18 (AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run () {
		owner.removeDialog (3);
		AudioplayerActivity.cancelTrackInfoTask (owner);
		// Here prepareInfoDialog runs before the fields are filled, while the details callback
		// calls it only after infoReady is set.
		AudioplayerActivity.prepareInfoDialog (owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		
		AudioplayerActivity.applyTrackInfo (owner);
		
		owner.infoReady = true;
		owner.showDialog (2);
	}
	
}
