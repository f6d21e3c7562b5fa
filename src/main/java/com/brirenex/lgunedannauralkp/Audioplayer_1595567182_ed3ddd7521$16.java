/*
 * Receives the outcome of a track info fetch for one audio item: a result goes with the item to
 * the activity's showTrackInfo, while an error message is kept in trackInfoError only for codes -3
 * and -1, and other codes are dropped.
 */
package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567182_ed3ddd7521$16 implements TrackInfoFetcher.ResultListener
{	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1595567182_ed3ddd7521$16(
		AudioplayerActivity outer,
		AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void onResult(ProbeResult result)
  	{
  		this.outer.showTrackInfo(item,result);
  	}
  	
	@Override
  	public final void onError(
  		String message,
  		int    errorCode)
  	{
    	if (	(errorCode == -3)
    		||	(errorCode == -1))
    	{
			this.outer.trackInfoError = message;
    	}
  	}
  }
