package com.brirenex.lgunedannauralkp;

/**
 * Fallback with no track details. It fills the same fields as AudioplayerActivity$17 does when its
 * details are null.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity outer, AudioItem _item) {
        this.outer = outer;
        item = _item;

    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoExtra = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
