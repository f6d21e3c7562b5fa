/*
 * Fallback for when no details exist for an item: it closes dialog 3, cancels the pending track
 * info task, and fills the activity's info fields with the item's title and path and empty strings
 * for artist, album, year and comment, then applies them, marks the info ready and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

	  final class Audioplayer_1595567182_ed3ddd7521$18 implements Runnable
	  {
		final AudioplayerActivity outer;
		final AudioItem item;
		
      	 Audioplayer_1595567182_ed3ddd7521$18(
      			 AudioplayerActivity outer,
      			 AudioItem item) { 
      		 	this.outer = outer; 
      		 	this.item = item; 
      	 	}
      
    	  @Override
    	  public final void run() {
    		  
      	    this.outer.removeDialog(3);
      		  
      	    AudioplayerActivity.cancelTrackInfoTask(this.outer);
    	    // Unlike the callback, prepareInfoDialog runs here before the fields are filled and before
    	    // infoReady is set.
    	    AudioplayerActivity.prepareInfoDialog(this.outer);
    	    
            // Title and path come from the item itself, so the dialog still shows them without
            // fetched details.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            
            AudioplayerActivity.applyTrackInfo(this.outer);
            
            this.outer.infoReady = true;
            this.outer.showDialog(2);
      	  }
    }
