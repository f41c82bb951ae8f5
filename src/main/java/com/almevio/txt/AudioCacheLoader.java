/*
 * Loads one cache file into a new map on the IntentService worker thread and reports the outcome
 * as a local broadcast. The request is checked in a fixed order: the name is present, the file
 * exists, the file parses, and the service has not been destroyed. Only when every check passes is
 * the map registered with AudioCacheService and LOADED sent. Every reply echoes the file name and
 * the merge flag, and onDestroy on the main thread talks to the worker only through the volatile
 * destroyed flag.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file into a new {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#registerCache} under the file name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR (CANCELLED if destroyed while reading).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.almevio.txt.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.almevio.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.almevio.txt.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.almevio.txt.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * Set on the main thread and read on the worker thread, hence volatile; it is tested only
     * after the read, so a read already in progress still finishes but its map is dropped.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each creation of the service, before any queued intent reaches onHandleIntent.
        CacheSettings.init(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Not used while loading; it is only carried back in every reply, so the receiver knows
        // what to do with the result.
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // A null name still gets an ERROR reply, with a null file name extra.
        if (filename == null || filename.length() == 0) {
            reply(BROADCAST_ERROR, filename, merge);
            return;
        }
        // A missing file gets its own broadcast, kept apart from the ERROR of an unreadable or
        // malformed file.
        if (!getFileStreamPath(filename).exists()) {
            reply(BROADCAST_FILE_NOT_FOUND, filename, merge);
            return;
        }
        AudioCacheMap map;
        try {
            // Covers both read failures and bad JSON, since readFile rethrows JSONException as
            // IOException.
            map = AudioCacheMap.readFile(this, filename);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, filename, merge);
            return;
        }
        if (destroyed) {
            reply(BROADCAST_CANCELLED, filename, merge);
            return;
        }
        // registered before the reply: the service looks the map up by file name
        AudioCacheService.registerCache(filename, map);
        reply(BROADCAST_LOADED, filename, merge);
    }

    /**
     * Shared by all four outcomes, so each broadcast carries the same two extras with the same
     * keys.
     */
    private void reply(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
