package com.almevio.txt;

/**
 * One record of an {@link AudioCacheMap}: the downloaded flag, the local file, the state shown in
 * the rows and the saved playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }

    public CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
