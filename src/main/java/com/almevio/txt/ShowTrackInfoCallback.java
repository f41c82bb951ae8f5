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
    public final void onError(String shoutcast, int status) {
        // Keep the returned text only for these two result codes
        if ((status == -3) || (status == -1)) {
            activity.lastBadHtml = shoutcast;
        }
    }
}
