/*
 * Forwards stream metadata for one audio item to its activity for display; a fetch error with code
 * -1 or -3 records the failing URL on the activity, and other codes are ignored.
 */
package com.almevio.txt;

final class Audio501033ItemCallback implements StreamMetadataFetcher.ItemCallback {
    final Audio501033 activity;
    final AudioItem item;

    Audio501033ItemCallback(Audio501033 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            default:
                return;
            case -3:
            case -1:
        }
        this.activity.lastBadStreamUrl = url;
    }
}
