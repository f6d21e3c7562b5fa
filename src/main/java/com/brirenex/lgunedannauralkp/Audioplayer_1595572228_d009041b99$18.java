package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595572228_d009041b99$18 implements Runnable {
	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1595572228_d009041b99$18( final AudioplayerActivity outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

     @Override
     public final void run() {

         // Same ending as the result callback, but no fetched metadata is used.
         outer.removeDialog( 3 );
         AudioplayerActivity.cancelTrackInfoTask( outer );

         AudioplayerActivity.prepareInfoDialog(outer);

         //  Fill in the track details shown in the details dialog, without fetched metadata
         outer.infoPath = item.path;
         // Empty strings rather than null, matching the callback's no-details case.
         outer.infoArtist = "";
         outer.infoTitle = "";
         outer.infoAlbum = "";
         outer.infoComment = "";
         outer.infoName = item.name; 
         
         //  Set the details state and show its dialog
         AudioplayerActivity.applyTrackInfo( outer );
         // Must come before showDialog(2), as in the result callback.
         outer.infoReady = true;
         outer.showDialog( 2 );
     }

}
