/*
 * Runnable that shows track info for one item without fetched metadata. It clears dialog 3 and the
 * blinking, fills title and description from the item, leaves the other fields empty, refreshes
 * the adapter and opens dialog 2.
 */
package com.almevio.txt;

final class Audio501030ShowTrackInfoTask implements Runnable {
	
	private final Audio501030 activity;

	Audio501030ShowTrackInfoTask(Audio501030 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.showRefreshItem();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshAdapter();
		
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
	}

	private AudioItem item;

}
