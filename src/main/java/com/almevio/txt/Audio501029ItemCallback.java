package com.almevio.txt;

/**
 * Metadata callback that shows the track info for the item it was created with.
 */
final class Audio501029ItemCallback implements StreamMetadataFetcher.ItemCallback {
    final Audio501029 activity;
    final AudioItem item;

    Audio501029ItemCallback(Audio501029 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata){
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Remember the url of these two errors
        if(errorCode == -3 || errorCode == -1){
            // Only error codes -3 and -1 record the url; other errors are dropped.
            activity.lastBadStreamUrl = url;
        }
    }
}
