package com.almevio.txt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The user's cache settings and the cache directory. {@link #init} is called by the services that
 * use the cache before anything is downloaded.
 */
public final class CacheSettings {

    static final String KEY_CACHE_ENABLED = "audio_cache_enabled";
    static final String KEY_DOWNLOAD_ALLOWED = "audio_download_allowed";

    private static volatile Context appContext;
    private static volatile String cacheDirectory;

    private CacheSettings() {
    }

    public static void init(Context c) {
        Context context = c.getApplicationContext();
        if (context == null) {
            context = c;
        }
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        cacheDirectory = dir.getAbsolutePath();
        appContext = context;
    }

    /** The user allows audio caching and external storage is mounted. */
    public static boolean isCacheEnabled() {
        return getSetting(KEY_CACHE_ENABLED) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start now. */
    public static boolean isDownloadAllowed() {
        return getSetting(KEY_DOWNLOAD_ALLOWED);
    }

    public static String getCacheDirectory() {
        String dir = cacheDirectory;
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory() + "/Android/data/com.almevio.txt/files/audio";
        }
        return dir;
    }

    private static boolean getSetting(String key) {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, true);
    }
}
