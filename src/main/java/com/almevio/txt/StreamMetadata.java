package com.almevio.txt;

/**
 * The status of a live stream as its server's Shoutcast v1 status page (7.html) reports it.
 * {@link #empty()} is one shared instance that stands for "no metadata" and is compared by identity.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String name;

    /** The parameters follow the order of the status line. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song playing; never null. */
    String getName() {
        return name;
    }
}
