/*
 * doInBackground points a MediaMetadataRetriever at the address and reads its tags with readTags,
 * releasing it in every case; onPostExecute passes the TrackInfo, or null when the source could
 * not be read, to the listener on the main thread.
 */
package com.almevio.txt;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not bundled, by address: remote (http, https) or local.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoListener listener;

    StreamInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https addresses use the overload with a header map, here empty;
            // anything else is opened as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
