package com.brirenex.lgunedannauralkp;

/**
 * Fills the info fields for one item from the fetched details, then shows dialog 2.
 */
final class Audioplayer_1595571834_aed2d0f64c$17
    implements
      DialogCallback
{
    
    final AudioplayerActivity
        this$0;
    
    final AudioItem
        val$item;
    
    
    Audioplayer_1595571834_aed2d0f64c$17(AudioplayerActivity this$0,
                                         AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails details) {
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        this$0.infoName = val$item.name;
        // Null details give empty strings, so no title, artist or album from a previous item is
        // left over.
        if (details != null) {
            this$0.infoTitle = details.title;
            this$0.infoArtist = details.artist;
            this$0.infoAlbum = details.album;
        }
        else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // Every info field is assigned before showDialog(2), so the dialog never shows values from
        // another item.
        this$0.infoComment = "";
        this$0.infoPath =
            val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
