/*
 * Shows dialog 2 for the item without fetched details: after removing dialog 3 and cancelling the
 * track-info task, it sets the item's name and path with empty title, artist, album and comment,
 * applies them and sets infoReady.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595571834_aed2d0f64c$18
    implements
      Runnable
{
    
    final AudioplayerActivity
        outer;
    
    final AudioItem
        item;
    
    
    Audioplayer_1595571834_aed2d0f64c$18(AudioplayerActivity outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Unlike the details callback, this calls prepareInfoDialog before the info fields are set.
        AudioplayerActivity.cancelTrackInfoTask(outer);
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath =
            item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
