package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595572228_d009041b99$17 implements DialogCallback {
	
	final Audioplayer_1595572228_d009041b99 outer;
	final AudioItem item;
	
	Audioplayer_1595572228_d009041b99$17( final Audioplayer_1595572228_d009041b99 outer,
			final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult( final TrackDetails details ) {
		// Dialog 3 is closed before dialog 2 opens, the same order as in the other callbacks.
		outer.removeDialog( 3 );

		Audioplayer_1595572228_d009041b99.access$5300( outer );    
				
		//  Fill in the track details shown in the details dialog
		outer.trackUrl = item.url;
		
		
		// A null result still yields empty strings, so the track fields are never null after this.
		if( details != null ) {
			outer.trackArtist = details.artist;
			outer.trackTitle = details.title;
			outer.trackAlbum = details.album;
		}
		else {
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
		}
		
		outer.trackComment = "";
		outer.trackName = item.name; 
				
		//  Set the details state and show its dialog
		Audioplayer_1595572228_d009041b99.access$5100( outer );
		// Set before showDialog so dialog 2 is built with the details marked ready.
		outer.detailsReady = true;
		Audioplayer_1595572228_d009041b99.access$5500(outer);
		outer.showDialog( 2 );
	}
}
