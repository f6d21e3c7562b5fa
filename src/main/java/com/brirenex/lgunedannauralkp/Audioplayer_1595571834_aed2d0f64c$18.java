package com.brirenex.lgunedannauralkp;

/**
 * Fallback with no details. It shows the item's name and location, with the other info fields
 * empty.
 */
final class Audioplayer_1595571834_aed2d0f64c$18
    implements
      Runnable
{
    
    final /* synthetic */ Audioplayer_1595571834_aed2d0f64c
        this$0;
    
    final /* synthetic */ AudioItem
        val$item;
    
    
    Audioplayer_1595571834_aed2d0f64c$18(Audioplayer_1595571834_aed2d0f64c this$0,
                                         AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Unlike the details callback, this calls access$5500 before the info fields are set.
        Audioplayer_1595571834_aed2d0f64c.access$5300(this$0);
        Audioplayer_1595571834_aed2d0f64c.access$5500(this$0);
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoNote = "";
        this$0.infoLocation =
            val$item.location;
        Audioplayer_1595571834_aed2d0f64c.access$5100(this$0);
        this$0.infoShown = true;
        this$0.showDialog(2);
    }
}
