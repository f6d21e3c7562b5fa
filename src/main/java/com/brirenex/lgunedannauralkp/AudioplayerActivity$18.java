package com.brirenex.lgunedannauralkp;

final class AudioplayerActivity$18 implements Runnable {

   final AudioItem audioItem;
   final AudioplayerActivity outer;

   AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem item) {
      outer = activity;
      audioItem = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      AudioplayerActivity.access$5500(outer);
      // Used when no details are available. Every metadata field is blanked, and only the title
      // and path come from the item.
      outer.infoTitle = audioItem.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoComment = "";
      outer.infoPath = audioItem.path;
      AudioplayerActivity.access$5100(outer);
      outer.showingTrackInfo = true;
      // The fields are all set before the dialog is shown.
      outer.showDialog(2);
   }
}
