package com.brirenex.lgunedannauralkp;

/**
 * Fallback with no track details. It fills the same fields as AudioplayerActivity$17 does when its
 * details are null.
 */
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
      AudioplayerActivity.cancelTrackInfoTask(outer);
      AudioplayerActivity.prepareInfoDialog(outer);
      // Used when no details are available. Every metadata field is blanked, and only the title,
      // name, description and path come from the item.
      outer.infoTitle = audioItem.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoName = audioItem.name;
      outer.infoDescription = audioItem.description;
      outer.infoPath = audioItem.path;
      AudioplayerActivity.applyTrackInfo(outer);
      outer.infoReady = true;
      // The fields are all set before the dialog is shown.
      outer.showDialog(2);
   }
}
