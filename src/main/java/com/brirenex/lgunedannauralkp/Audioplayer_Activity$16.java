package com.brirenex.lgunedannauralkp;

/**
 * Forwards a download result for item to the activity.
 */
final class Audioplayer_Activity$16
    implements TrackInfoLoader.DownloadListener {

    @Override
    public final void onResult(LoadResult loadresult) {
        owner.processCloudDetails(item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only codes -3 and -1 store the message as the activity's error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            owner.errorMessage = s;
        }
    }

    final Audioplayer_Activity owner;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }
}
