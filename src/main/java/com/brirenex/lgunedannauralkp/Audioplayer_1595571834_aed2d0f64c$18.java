package com.brirenex.lgunedannauralkp;

/**
 * Fallback with no details. It shows the item's name and location, with the other info fields
 * empty.
 */
final class Audioplayer_1595571834_aed2d0f64c$18
    implements
      Runnable
{
    
    final AudioplayerActivity
        this$0;
    
    final AudioItem
        val$item;
    
    
    Audioplayer_1595571834_aed2d0f64c$18(AudioplayerActivity this$0,
                                         AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Unlike the details callback, this calls prepareInfoDialog before the info fields are set.
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath =
            val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
