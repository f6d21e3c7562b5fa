/*
 * Shows dialog 2 for one item without any lookup. It closes dialog 3, stops the track-info task,
 * and fills the info fields with the item's title and path, leaving the rest empty.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595568865_6b4855c5cd$18
    implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(outer);
        AudioplayerActivity.prepareInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$18(AudioplayerActivity activity,
        AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }
}
