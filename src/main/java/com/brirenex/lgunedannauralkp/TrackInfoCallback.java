/*
 * Fills the activity's info fields from the returned details, or with empty strings when details
 * is null. It then marks the info ready and shows dialog 2.
 */
package com.brirenex.lgunedannauralkp;

final class TrackInfoCallback implements DialogCallback {

	final AudioItem item;
	
	final AudioplayerActivity audioplayer;
	
	TrackInfoCallback(AudioplayerActivity audioplayer, AudioItem item) {
		
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details) {

		audioplayer.removeDialog(3);
		
		AudioplayerActivity.cancelTrackInfoTask(audioplayer);
		
		{
			// The name and path always come from the item; only title, artist and album depend on
			// details, and the comment is always empty.
			audioplayer.infoName = item.name;
			
			if (details != null) {
			
				audioplayer.infoTitle = details.title;
				audioplayer.infoArtist = details.artist;
				audioplayer.infoAlbum = details.album;
			} else {
				
				audioplayer.infoTitle = "";
				audioplayer.infoArtist = "";
				audioplayer.infoAlbum = "";
			}
			
			audioplayer.infoComment = "";
			audioplayer.infoPath = item.path;
		}
		
		AudioplayerActivity.applyTrackInfo(audioplayer);
		
		audioplayer.infoReady = true;
		
		// Called after the fields are applied, which is the reverse of the order in
		// ShowTrackInfoTask.
		AudioplayerActivity.prepareInfoDialog(audioplayer);
		
		audioplayer.showDialog(2);
	}
}
