package com.brirenex.lgunedannauralkp;

/**
 * Fills the info fields for one item from fetched track details, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1595568865_6b4855c5cd$17
    implements DialogCallback
{
    final Audioplayer_1595568865_6b4855c5cd this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackDetails track)
    {
        this$0.removeDialog(3);
        Audioplayer_1595568865_6b4855c5cd.access$5300(this$0);
        this$0.infoItemTitle = val$item.title;
        // Missing details become empty strings, so no text is left over from an earlier item.
        if (track != null)
        {
            this$0.infoDetailPrimary = track.primary;
            this$0.infoDetailSecondary = track.secondary;
            this$0.infoDetailExtra = track.extra;
        } else
        {
            this$0.infoDetailPrimary = "";
            this$0.infoDetailSecondary = "";
            this$0.infoDetailExtra = "";
        }
        this$0.infoNote = "";
        this$0.infoItemSource = val$item.source;
        Audioplayer_1595568865_6b4855c5cd.access$5100(this$0);
        // Here access$5500 runs after infoDialogRequested is set; the $18 path calls it before the
        // fields are filled.
        this$0.infoDialogRequested = true;
        Audioplayer_1595568865_6b4855c5cd.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$17(Audioplayer_1595568865_6b4855c5cd activity,
        AudioItem item)
    {
        super();
        this$0 = activity;
        val$item = item;
    }
}
