package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567974_08bbae331e$17 implements DialogCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1595567974_08bbae331e$17(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this$0.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTask(this$0);
        this$0.infoTitle = val$item.title;
        if (trackdetails != null) {
            this$0.infoArtist = trackdetails.artist;
            this$0.infoAlbum = trackdetails.album;
            this$0.infoYear = trackdetails.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        // Set only after every info field is filled, just before dialog 2 is shown.
        this$0.infoReady = true;
        AudioplayerActivity.prepareInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
