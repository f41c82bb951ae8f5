package com.almevio.txt;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Fetches the status of a live stream (see {@link StreamMetadataFetcher}). Calls onMetadata once,
 * with {@link StreamMetadata#empty()} after a failure, and then onError with the failure's code.
 */
final class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    private final StreamMetadataFetcher.ItemCallback callback;
    private String url;
    private int errorCode;

    StreamMetadataTask(StreamMetadataFetcher.ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        if (url == null || url.length() == 0) {
            errorCode = -2;
            return null;
        }
        try {
            StreamMetadata metadata = StreamMetadataFetcher.fetch(url);
            if (metadata == null) {
                errorCode = -3;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onMetadata(metadata != null ? metadata : StreamMetadata.empty());
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
    }
}
