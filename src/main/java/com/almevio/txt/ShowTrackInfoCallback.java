/*
 * Passes the result of a stream metadata fetch back to an Audio501032 activity: metadata shows
 * track info for the captured item, while an error only records the failing url.
 */
package com.almevio.txt;

final class ShowTrackInfoCallback implements StreamMetadataFetcher.ItemCallback {
    final Audio501032 activity;

    final AudioItem item;

    ShowTrackInfoCallback(Audio501032 audio501032, AudioItem audioItem) {
        activity = audio501032;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keep the url only for these two error codes
        if ((errorCode == -3) || (errorCode == -1)) {
            // Other error codes leave any earlier value of this field as it was.
            activity.lastBadStreamUrl = url;
        }
    }
}
