package com.brirenex.lgunedannauralkp;

/**
 * Shows the same info dialog as $17 for the item, with every detail field empty.
 */
final class Audioplayer_1595568865_6b4855c5cd$18
    implements Runnable
{
    final Audioplayer_1595568865_6b4855c5cd this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as $17.
        this$0.removeDialog(3);
        Audioplayer_1595568865_6b4855c5cd.access$5300(this$0);
        Audioplayer_1595568865_6b4855c5cd.access$5500(this$0);
        this$0.infoItemTitle = val$item.title;
        this$0.infoDetailPrimary = "";
        this$0.infoDetailSecondary = "";
        this$0.infoDetailExtra = "";
        this$0.infoNote = "";
        this$0.infoItemSource = val$item.source;
        Audioplayer_1595568865_6b4855c5cd.access$5100(this$0);
        this$0.infoDialogRequested = true;
        this$0.showDialog(2);
    }

    Audioplayer_1595568865_6b4855c5cd$18(Audioplayer_1595568865_6b4855c5cd activity,
        AudioItem item)
    {
        super();
        this$0 = activity;
        val$item = item;
    }
}
