package com.almevio.txt;

final class Audio501033$16 implements StreamMetadataFetcher.ItemCallback {
    final Audio501033 this$0;
    final AudioItem val$item;

    Audio501033$16(Audio501033 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -1 and -3 record the URL; every other code is ignored.
        switch (errorCode) {
            default:
                return;
            case -3:
            case -1:
        }
        this.this$0.lastBad7Html = url;
    }
}
