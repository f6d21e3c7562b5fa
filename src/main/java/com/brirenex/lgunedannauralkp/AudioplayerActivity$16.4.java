package com.brirenex.lgunedannauralkp;

/**
 * Probe listener for one item. Only codes -3 and -1 keep their message as probeError.
 */
final class AudioplayerActivity$16 implements TrackProber.Listener {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity outer, AudioItem _item) {
        this.outer = outer;
        item = _item;

    }

    @Override
    public final void onStatus(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            outer.probeError = s;
        }
    }

    @Override
    public final void onResult(ProbeResult probeResult)
    {
        // The result goes to the activity together with the item that was probed.
        AudioplayerActivity.access$3300(outer, item, probeResult);
    }
}
