/*
 * Shows the info dialog for a track using only its name and path, with title, artist, album and
 * comment set to empty. Unlike TrackInfoCallback, it calls prepareInfoDialog before filling the
 * info fields.
 */
package com.brirenex.lgunedannauralkp;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	
	final AudioplayerActivity audioplayer;
	
	ShowTrackInfoTask(AudioplayerActivity audioplayer, AudioItem item) {
		
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {

		audioplayer.removeDialog(3);
		
		AudioplayerActivity.cancelTrackInfoTask(audioplayer);
		
		AudioplayerActivity.prepareInfoDialog(audioplayer);
		
		audioplayer.infoName = item.name;
		audioplayer.infoTitle = "";
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		
		AudioplayerActivity.applyTrackInfo(audioplayer);
		
		audioplayer.infoReady = true;
		
		audioplayer.showDialog(2);
	}
}
