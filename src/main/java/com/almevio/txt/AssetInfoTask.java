package com.almevio.txt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoListener listener;

    AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
