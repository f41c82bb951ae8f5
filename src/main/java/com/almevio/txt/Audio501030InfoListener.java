package com.almevio.txt;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2 in place of dialog 3.
 */
final class Audio501030InfoListener implements InfoListener {
	
	private final Audio501030 mThis;

	Audio501030InfoListener(Audio501030 audio501030, AudioItem item) {
		this.mThis = audio501030;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.mThis.removeDialog(3);
		this.mThis.stopBlinking();
		
		this.mThis.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			this.mThis.trackInfoArtist = info.artist;
			this.mThis.trackInfoAlbum = info.album;
			this.mThis.trackInfoYear = info.year;
		} else {
			this.mThis.trackInfoArtist = "";
			this.mThis.trackInfoAlbum = "";
			this.mThis.trackInfoYear = "";
		}
		
		this.mThis.trackInfoShoutcast = "";
		this.mThis.trackInfoDescription = item.description;
		this.mThis.refreshAdapter();
		
		// The flag is set before showDialog so that dialog creation sees the track info as
		// showing.
		this.mThis.showingTrackInfo = true;
	
		this.mThis.showRefreshItem();
		this.mThis.showDialog(2);
	}

	private AudioItem item;

}
