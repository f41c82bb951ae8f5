package com.almevio.txt;

/**
 * Forwards stream metadata for one item to the owning activity, and stores the failed URL only for
 * response codes -3 and -1.
 */
final class Audio501030ItemCallback implements StreamMetadataFetcher.ItemCallback {
    
	private final Audio501030 activity;

	Audio501030ItemCallback(Audio501030 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.activity.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(String url, int responseCode) {
		// Only the error codes -3 and -1 keep the failed URL
		switch (responseCode) {
			case -3:
			case -1:
				// Other codes leave lastBadStreamUrl unchanged, so an earlier URL may stay in
				// place.
				this.activity.lastBadStreamUrl = url;
				break;
				
			default:
		}
	}

	private AudioItem item;

}
