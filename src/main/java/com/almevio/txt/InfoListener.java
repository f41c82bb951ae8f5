package com.almevio.txt;

/**
 * Receives the result of {@link AssetInfoTask} or {@link StreamInfoTask} on the main thread, once.
 */
interface InfoListener {

    /** @param info the tags read, or null when nothing could be read */
    void onTrackInfo(TrackInfo info);
}
