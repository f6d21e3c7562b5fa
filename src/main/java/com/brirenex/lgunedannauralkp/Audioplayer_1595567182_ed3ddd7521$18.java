package com.brirenex.lgunedannauralkp;

	  final class Audioplayer_1595567182_ed3ddd7521$18 implements Runnable
	  {
		final Audioplayer_1595567182_ed3ddd7521 outer;
		final AudioItem item;
		
      	 Audioplayer_1595567182_ed3ddd7521$18(
      			 Audioplayer_1595567182_ed3ddd7521 outer,
      			 AudioItem item) { 
      		 	this.outer = outer; 
      		 	this.item = item; 
      	 	}
      
    	  /**
    	   * Fills the same fields as the details callback, with empty strings for artist, album,
    	   * year and notes.
    	   */
    	  @Override
    	  public final void run() {
    		  
      	    this.outer.removeDialog(3);
      		  
      	    Audioplayer_1595567182_ed3ddd7521.access$5300(this.outer);
    	    // Unlike the callback, access$5500 runs here before the fields are filled and before
    	    // showingDetails is set.
    	    Audioplayer_1595567182_ed3ddd7521.access$5500(this.outer);
    	    
            this.outer.detailsTitle = this.item.title;
            this.outer.detailsArtist = "";
            this.outer.detailsAlbum = "";
            this.outer.detailsYear = "";
            this.outer.detailsNotes = "";
            this.outer.detailsLocation = this.item.location;
            
            Audioplayer_1595567182_ed3ddd7521.access$5100(this.outer);
            
            this.outer.showingDetails = true;
            this.outer.showDialog(2);
      	  }
    }
