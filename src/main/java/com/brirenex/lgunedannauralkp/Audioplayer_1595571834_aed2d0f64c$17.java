/*
 * Fills the activity's track-info fields once track details arrive, then shows dialog 2. Dialog 3
 * is removed and the fetch task cancelled first; null details leave title, artist and album empty,
 * the comment is always empty, and the name and path come from the item. infoReady is set before
 * prepareInfoDialog runs.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595571834_aed2d0f64c$17
    implements
      DialogCallback
{
    
    final AudioplayerActivity
        outer;
    
    final AudioItem
        item;
    
    
    Audioplayer_1595571834_aed2d0f64c$17(AudioplayerActivity outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails details) {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        outer.infoName = item.name;
        if (details != null) {
            outer.infoTitle = details.title;
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
        }
        else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoPath =
            item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.showDialog(2);
    }
}
