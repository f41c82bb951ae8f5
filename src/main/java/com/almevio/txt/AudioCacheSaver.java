/*
 * Writes a map registered with AudioCacheService to its file on the IntentService worker thread
 * and broadcasts the outcome with the file name. The service runs in the foreground from onCreate,
 * using a notification it also lends to AudioCacheUpdater. A name with no registered map gives
 * ERROR without touching the disk, and destruction is checked once, just before writing.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name with {@link AudioCacheService#registerCache} to
 * that file and broadcasts SAVED or ERROR (CANCELLED if destroyed before writing). Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.almevio.txt.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.almevio.txt.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.almevio.txt.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.init(this);
        // Entered before any intent is handled, with the notification id taken from resources.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    /** The foreground notification of the cache file services, on the cache service's channel. */
    static Notification notification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up again for each intent, so a save writes whatever the map holds at
        // that moment.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_SAVED;
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (destroyed) {
            // Checked only before writing; a write that has already started runs to completion.
            result = BROADCAST_CANCELLED;
        } else {
            try {
                // writeFile holds a class-wide lock, so this write and an updater's write of the
                // same file cannot interleave.
                map.writeFile(this, filename);
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        // Unlike the loader's replies, this carries no merge flag, only the file name.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
