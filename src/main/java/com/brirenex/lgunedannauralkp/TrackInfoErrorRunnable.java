/*
 * Closes dialog 3 on the owner activity and shows a long toast (length 1 is Toast.LENGTH_LONG)
 * saying track info could not be fetched.
 */
package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{

@Override
public final void run()
{
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}

TrackInfoErrorRunnable(AudioplayerActivity activity)
{
    owner = activity;
    }

private final AudioplayerActivity owner;
}
