package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567974_08bbae331e$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1595567974_08bbae331e$18(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        // Set only once all fields are filled, before dialog 2 is shown.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
