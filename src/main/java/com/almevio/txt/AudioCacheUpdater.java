/*
 * Records a finished download, a key with its local path, in a named cache file and writes that
 * file back. The registered map for that name is updated if there is one, so memory and disk stay
 * in step; otherwise the file is read, or a new map is started when no file exists. Bad requests
 * and I/O errors share the ERROR reply, and destruction before any work gives CANCELLED. SAVED is
 * sent only after the write succeeds and carries every incoming extra plus the key.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that name, else the file's content, else a new map. Replies SAVED with every incoming
 * extra, or ERROR / CANCELLED with the key. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.almevio.txt.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.almevio.txt.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.almevio.txt.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.almevio.txt.AudioCacheUpdater.broadcast.CANCELLED";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.init(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The file name is read under this literal extra name rather than under
        // AudioCacheService.EXTRA_FILENAME.
        String filename = intent.getStringExtra("com.almevio.txt.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // Checked before validation, so even an invalid request gets CANCELLED once the service is
        // destroyed.
        if (destroyed) {
            reply(BROADCAST_CANCELLED, key, null);
            return;
        }
        try {
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
                // Thrown as IOException so that a bad request follows the same ERROR path as a
                // failed read or write.
                throw new IOException("Invalid update request");
            }
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With no file, a new map with no listeners is filled and written out as a new
                // file.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.readFile(this, filename) : new AudioCacheMap(null);
            }
            // Path, downloaded flag, then state; on a registered map each setter fires its
            // statusListener.
            map.setItemPath(key, path);
            map.setItemDownloadedInternal(key, true);
            map.setItemStatusInternal(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, filename);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, key, null);
            return;
        }
        reply(BROADCAST_SAVED, key, intent);
    }

    private void reply(String action, String key, Intent from) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied first and the key is set afterwards, so the key passed in overrides
        // any copied value.
        if (from != null && from.getExtras() != null) {
            reply.putExtras(from.getExtras());
        }
        reply.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
