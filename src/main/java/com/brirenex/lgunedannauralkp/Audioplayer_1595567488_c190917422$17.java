/*
 * Fills the owner's info fields for one item from the TrackDetails it receives, then shows dialog
 * 2 after removing dialog 3 and cancelling the track info task.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567488_c190917422$17 implements DialogCallback {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1595567488_c190917422$17 (AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails (TrackDetails details) {
		owner.removeDialog (3);
		AudioplayerActivity.cancelTrackInfoTask (owner);
		owner.infoTitle = item.title;
		// With null details, artist, album and genre become empty strings, so the dialog never
		// reads stale values.
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoGenre = details.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment field is always cleared, whether or not details arrived.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		
		AudioplayerActivity.applyTrackInfo (owner);
		
		// infoReady is set before showDialog so the dialog sees the filled fields.
		owner.infoReady = true;
		AudioplayerActivity.prepareInfoDialog (owner);
		owner.showDialog (2);
	}
	
}
