package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595572228_d009041b99$18 implements Runnable {
	
	final Audioplayer_1595572228_d009041b99 outer;
	final AudioItem item;
	
	Audioplayer_1595572228_d009041b99$18( final Audioplayer_1595572228_d009041b99 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

     @Override
     public final void run() {

         // Same ending as the result callback, but no fetched metadata is used.
         outer.removeDialog( 3 );
         Audioplayer_1595572228_d009041b99.access$5300( outer );

         Audioplayer_1595572228_d009041b99.access$5500(outer);

         //  Fill in the track details shown in the details dialog, without fetched metadata
         outer.trackUrl = item.url;
         // Empty strings rather than null, matching the callback's no-details case.
         outer.trackArtist = "";
         outer.trackTitle = "";
         outer.trackAlbum = "";
         outer.trackComment = "";
         outer.trackName = item.name; 
         
         //  Set the details state and show its dialog
         Audioplayer_1595572228_d009041b99.access$5100( outer );
         // Must come before showDialog(2), as in the result callback.
         outer.detailsReady = true;
         outer.showDialog( 2 );
     }

}
