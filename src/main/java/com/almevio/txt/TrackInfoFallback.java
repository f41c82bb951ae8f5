package com.almevio.txt;

/**
 * Posted when the asset cannot be opened: shows the info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio501034 outer;
	
	TrackInfoFallback(Audio501034 audio501034, AudioItem audioItem) {
		outer = audio501034;
		item = audioItem;
	}

	@Override
	public final void run() {
		// dismiss the "getting track info" dialog
		outer.removeDialog(3);
		outer.stopBlink();
		outer.showRefreshItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshAdapter();
		outer.trackInfoShowing = true;
		// show the track info dialog
		outer.showDialog(2);
	}
}
