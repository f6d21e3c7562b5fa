/*
 * Handles a track details result: closes dialog 3, cancels the fetch task, copies the item and any
 * details into the activity's info fields, then shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595572228_d009041b99$17 implements DialogCallback {
	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1595572228_d009041b99$17( final AudioplayerActivity outer,
			final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackDetails( final TrackDetails details ) {
		outer.removeDialog( 3 );

		AudioplayerActivity.cancelTrackInfoTask( outer );    
				
		//  Fill in the track details shown in the details dialog
		outer.infoPath = item.path;
		
		
		// A null result leaves artist, title and album empty rather than keeping values from an
		// earlier track.
		if( details != null ) {
			outer.infoArtist = details.artist;
			outer.infoTitle = details.title;
			outer.infoAlbum = details.album;
		}
		else {
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}
		
		outer.infoComment = "";
		outer.infoName = item.name; 
				
		//  Set the details state and show its dialog
		AudioplayerActivity.applyTrackInfo( outer );
		outer.infoReady = true;
		AudioplayerActivity.prepareInfoDialog(outer);
		outer.showDialog( 2 );
	}
}
