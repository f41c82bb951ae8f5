package com.almevio.txt;

/**
 * Shows track info from the item alone, with no lookup result, so every looked-up field is blank.
 */
final class Audio501031ShowTrackInfoTask implements Runnable {
	
	private final Audio501031 mThis;

	Audio501031ShowTrackInfoTask(Audio501031 audio501031, AudioItem item) {
		this.mThis = audio501031;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it never stays open under dialog 2.
		mThis.removeDialog(3);
		mThis.stopBlinking();
		mThis.showRefreshItem();
		
		mThis.trackInfoTitle = item.title;
		mThis.trackInfoArtist = "";
		mThis.trackInfoAlbum = "";
		mThis.trackInfoYear = "";
		mThis.trackInfoShoutcast = "";
		mThis.trackInfoDescription = item.description;
		mThis.refreshAdapter();
		
		mThis.showingTrackInfo = true;
	
		mThis.showDialog(2);
	}

	private AudioItem item;

}
