package com.almevio.txt;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks: {@link StreamMetadataTask} for live streams, {@link AssetInfoTask}
 * for bundled files and {@link StreamInfoTask} for other files. Each calls its callback on the main
 * thread, once; a cancelled task calls none.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads title, artist, album and year from a retriever that has its data source; "" for a missing tag. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
