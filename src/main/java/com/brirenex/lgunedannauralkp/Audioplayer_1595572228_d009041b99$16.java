package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595572228_d009041b99$16 implements TrackInfoFetcher.ResultListener {
	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1595572228_d009041b99$16( final AudioplayerActivity outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	// Delivers the fetched track information to the player
     @Override
     public final void onResult(final ProbeResult result) {
         this.outer.showTrackInfo( this.item, result );
     }

     @Override
     public final void onError( final String message, final int code ) {
         // Only these two codes record the message. Other error codes are dropped.
         if( (code == -3) || (code == -1) ) {
             outer.trackInfoError = message;
         }
     }
}
