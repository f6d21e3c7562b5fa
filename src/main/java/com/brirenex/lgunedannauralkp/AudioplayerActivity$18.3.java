package com.brirenex.lgunedannauralkp;

/**
 * Shows the info dialog with only the title and file name, clearing the other fields.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem val$item;
    
    AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem val$item) {
        super();
        this.outer = activity;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        // Here access$5500 runs before the fields are set, unlike in AudioplayerActivity$17.
        AudioplayerActivity.access$5500(this.outer);
        this.outer.infoTitle = this.val$item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoFileName = this.val$item.fileName;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
