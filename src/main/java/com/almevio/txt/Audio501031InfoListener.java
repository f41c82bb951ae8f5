/*
 * Handles a track-info result for one audio item. It clears dialog 3 and the blinking, then copies
 * the item's title and description and the info's artist, album and year into the activity. It
 * then refreshes the adapter, marks track info as showing, and opens dialog 2.
 */
package com.almevio.txt;

final class Audio501031InfoListener implements InfoListener {
	
	private final Audio501031 activity;

	Audio501031InfoListener(Audio501031 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		
		this.activity.trackInfoTitle = item.title;
		
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.refreshAdapter();
		
		this.activity.showingTrackInfo = true;
	
		this.activity.showRefreshItem();
		this.activity.showDialog(2);
	}

	private AudioItem item;

}
