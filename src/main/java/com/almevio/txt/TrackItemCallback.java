/*
 * Passes metadata for one item on to the activity's showTrackInfo. On error code -3 or -1 it
 * records the URL in the activity's lastBadStreamUrl.
 */
package com.almevio.txt;

final class TrackItemCallback implements StreamMetadataFetcher.ItemCallback {
	final AudioItem item;
	final Audio501034 outer;
	
	TrackItemCallback(Audio501034 audio501034, AudioItem audioItem) {
		outer = audio501034;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadStreamUrl = url;
		}
	}
}
