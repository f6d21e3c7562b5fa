/*
 * One-method callback that hands over the fetched TrackDetails.
 */
package com.brirenex.lgunedannauralkp;

/**
 * Receives the details a track-info fetch found, on the UI thread.
 */
interface DialogCallback {

    void onTrackDetails(TrackDetails details);
}
