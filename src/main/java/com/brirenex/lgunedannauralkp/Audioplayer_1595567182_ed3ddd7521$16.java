package com.brirenex.lgunedannauralkp;

final class Audioplayer_1595567182_ed3ddd7521$16 implements TrackInfoFetcher.ResultListener
{	
	final Audioplayer_1595567182_ed3ddd7521 outer;
	final AudioItem item;
	
	Audioplayer_1595567182_ed3ddd7521$16(
		Audioplayer_1595567182_ed3ddd7521 outer,
		AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void onResult(ProbeResult result)
  	{
  		Audioplayer_1595567182_ed3ddd7521.access$3300(this.outer,item,result);
  	}
  	
	@Override
  	public final void onError(
  		String message,
  		int    errorCode)
  	{
    	// Only error codes -3 and -1 are recorded in trackInfoError. Any other code leaves it
    	// unchanged.
    	if (	(errorCode == -3)
    		||	(errorCode == -1))
    	{
			this.outer.trackInfoError = message;
    	}
  	}
  }
