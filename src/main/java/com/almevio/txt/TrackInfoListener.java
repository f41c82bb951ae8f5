/*
 * Fills the activity's track-info fields from a lookup result, then closes the progress dialog and
 * shows the info dialog. The title and description always come from the item, and artist, album
 * and year come from trackInfo.
 */
package com.almevio.txt;

final class TrackInfoListener implements InfoListener {
	final AudioItem item;
	final Audio501034 outer;
	
	TrackInfoListener(Audio501034 audio501034, AudioItem audioItem) {
		outer = audio501034;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dismiss the "getting track info" dialog
		outer.removeDialog(3);
		outer.stopBlink();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshAdapter();
		outer.trackInfoShowing = true;
		outer.showRefreshItem();
		// show the track info dialog
		outer.showDialog(2);
	}
}
