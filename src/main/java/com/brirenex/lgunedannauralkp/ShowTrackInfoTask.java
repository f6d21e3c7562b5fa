package com.brirenex.lgunedannauralkp;

/**
 * Shows track info with only name and path; the other fields are blank.
 */
final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	
	final Audioplayer_1595567848_1f489d6812 audioplayer;
	
	ShowTrackInfoTask(Audioplayer_1595567848_1f489d6812 audioplayer, AudioItem item) {
		
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {

		audioplayer.removeDialog(3);
		
		audioplayer.showPlayerMessage();
		
		// Unlike TrackInfoCallback, this prepares the dialog before the fields are filled.
		audioplayer.prepareTrackInfoDialog();
		
		audioplayer.infoName = item.name;
		audioplayer.infoTitle = "";
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		
		audioplayer.updateTrackDetails();
		
		audioplayer.infoReady = true;
		
		audioplayer.showDialog(2);
	}
}
