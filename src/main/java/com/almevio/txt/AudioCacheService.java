/*
 * Runs a long-lived Android service that owns the current audio cache map, starts downloads and
 * cache file saves and loads in other services, and relays their results as local broadcasts under
 * its own action names. Requests arrive through onStartCommand or through direct calls from bound
 * clients. Work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and four inner receivers turn their broadcasts into item state changes and
 * rebroadcasts. The fields currentFile, loadingFile and savingFile track which cache file is in
 * use or in flight. activeDownloads and pendingDownloads count running downloads, so that the
 * foreground notification is dropped and a save is attempted when the count returns to zero. A
 * static registry maps cache file names to maps, and change and save times decide whether a save
 * is needed.
 */
package com.almevio.txt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started commands and bound clients share one instance and the same fields. Any handler, whether
 * a receiver, onStartCommand or a public method, therefore reads and replaces audioCache,
 * currentFile and the pending set directly, with no copy per request.
 */
public class AudioCacheService extends Service implements ActivityTaskHandle {

    /**
     * Turns FileDownloader broadcasts into item states in audioCache and rebroadcasts them under
     * this service's actions. A broadcast is handled when its cache file name equals currentFile
     * or when its key is already an item in the current map. A DOWNLOADED broadcast for another
     * list is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key, downloaderAction, cacheFilename;

            downloaderAction = intent.getAction();
            cacheFilename = intent.getStringExtra("com.almevio.txt.extra.AUDIO_CACHE_FILENAME");
            // isForThisList is false when the cache file name extra is missing. Such broadcasts
            // then act only on keys the current map already holds.
            boolean isForThisList = ((cacheFilename != null && cacheFilename.equals(currentFile)));

            if ("com.almevio.txt.FileDownloader.broadcast.DOWNLOADING".equals(downloaderAction)) {

                // The file downloader has started downloading a file

                key = intent.getStringExtra(EXTRA_FROM_URI);
                // A broadcast is dropped, with no state change and no counting, when the key is
                // blank or belongs neither to this list nor to the current map.
                if (key == null || key.length() == 0 || !(isForThisList || audioCache.hasItem(key))) {
                    // Blank key or not for this list: ignore
                } else {
                    String tofile = intent.getStringExtra(EXTRA_TO_PATH);
                    // Mark the item as downloading
                    audioCache.setItemStatusInternal(key, CacheItem.CacheState.DOWNLOADING);
                    // The key is marked pending here as well as in startDownload, so a download
                    // started elsewhere is still tracked, and counted once so that its end
                    // releases a slot of its own; the set ignores duplicates.
                    if (!isPending(key)) {
                        activeDownloads += 1;
                    }
                    addPending(key);
                    // Broadcast the "downloading" event to everyone else
                    Intent broadcastIntent = new Intent();
                    // The rebroadcast uses this service's own action, so listeners need not know
                    // the downloader's action names. The target path is passed through as received
                    // and may be null.
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,key);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, tofile);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Each action branch returns, so only one branch runs for a single broadcast.
                return;

            }
            if ("com.almevio.txt.FileDownloader.broadcast.DOWNLOADED".equals(downloaderAction)) {
                // The file downloader has successfully downloaded a file.

                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 ) {
                    // Blank key: ignore
                } else {
                    // An item known to the current map is updated even when the download was
                    // started under another cache file. In that case the branch further down also
                    // forwards the result to the updater.
                    if (!(isForThisList || audioCache.hasItem(key))) {
                        // Is not for this list
                    } else {
                        String tofile = intent.getStringExtra(EXTRA_TO_PATH);
                        // Mark the item as downloaded
                        audioCache.setItemDownloadedInternal(key, true);
                        audioCache.setItemStatusInternal(key, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay is sent before the DOWNLOADED rebroadcast. A cancelled
                        // PendingIntent is caught and ignored, so the state updates and broadcasts
                        // that follow still run.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // After ensuring the autoplay intent is sent, broadcast the "downloaded" event
                        // to everyone else.

                        boolean releasePending = isForThisList || isPending(key);
                        // releasePending was read before this removal, because isPending is false
                        // afterwards. A download for this list releases a slot even when it was
                        // not pending, and the clamp in releasePending keeps the count at zero or
                        // above.
                        removePending(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,key);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, tofile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The slot is released after the broadcast, so listeners see DOWNLOADED
                        // before a possible save and before stopForeground when the count reaches
                        // zero.
                        if (releasePending) {
                            releasePending();
                        }
                    }

                    // For a download started under a different cache file, the current map is not
                    // the one that must record it. AudioCacheUpdater is given that file name, the
                    // key and the path, so it can mark the item in the right cache.
                    if (!isForThisList) {
                        // If the download was for a different cache,
                        // let the AudioCacheUpdater handle the download.

                        String tofile = intent.getStringExtra(EXTRA_TO_PATH);
                        // If the cache file name, the key or the target path is missing or empty,
                        // nothing is forwarded to the updater.
                        if (cacheFilename==null || cacheFilename.isEmpty() || key==null || key.isEmpty() || tofile==null || tofile.isEmpty())  {
                            return;
                        }

                        Intent updaterIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copy the extras from the incoming intent to the
                            // AudioCacheUpdater's intent.

                            Bundle bundle = intent.getExtras();
                            // The incoming extras are copied first, so the explicit extras put
                            // below replace any of the same name. Autoplay extras, when present,
                            // travel along this way.
                            updaterIntent.putExtras(bundle);
                        }
                        // Add the values needed to set the downloaded status.

                        updaterIntent.putExtra("com.almevio.txt.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, tofile);
                        // ContextCompat starts the updater with startForegroundService on API 26
                        // and above, and with startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            if ("com.almevio.txt.FileDownloader.broadcast.PROGRESS".equals(downloaderAction)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || !(isForThisList || audioCache.hasItem(key))) {
                    // Blank key or not for this list: ignore
                } else {
                    // Both byte counts default to 0 when the downloader leaves them out.
                    long progbytes = intent.getLongExtra("com.almevio.txt.extra.PROGRESS_BYTES", 0);
                    long totbytes = intent.getLongExtra("com.almevio.txt.extra.TOTAL_BYTES", 0);
                    String tofile = intent.getStringExtra(EXTRA_TO_PATH);
                    // Show only the file name of the target path
                    if (tofile == null) {
                        tofile = "";
                    } else {
                        // Examples: "/data/a/b.mp3" gives "b.mp3", "c:\\x\\b.mp3" finds no '/' and
                        // falls back to '\\', giving "b.mp3", and "b.mp3" with no separator stays
                        // whole.
                        int i = tofile.lastIndexOf('/');
                        if (i < 0) {
                            i = tofile.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            tofile = tofile.substring(i+1);
                        }
                    }
                    // The shared builder is reused, so this text and progress stay on it for the
                    // next notification built from it. With a total of 0 and indeterminate false,
                    // NotificationCompat shows no progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(tofile)
                            .setProgress((int)(totbytes), (int)(progbytes), false)
                            .build();
                    // The same notification id is used by startForeground in startDownload, so
                    // this replaces the foreground notification in place rather than adding a
                    // second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.almevio.txt.FileDownloader.broadcast.CANCELLED".equals(downloaderAction)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || !(isForThisList || audioCache.hasItem(key))) {
                    // Blank key or not for this list: ignore
                } else {
                    // The CANCELLED state is written for any handled key, whether or not this
                    // service counted the download.
                    audioCache.setItemStatusInternal(key, CacheItem.CacheState.CANCELLED);
                    // Only a download that is still pending releases a slot, so activeDownloads is
                    // not decremented twice for one download or for downloads this service never
                    // counted.
                    if (isPending(key)) {
                        removePending(key);
                        releasePending();
                    }
                }
                return;
            }
            if ("com.almevio.txt.FileDownloader.broadcast.ERROR".equals(downloaderAction)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || !(isForThisList || audioCache.hasItem(key))) {
                    // Blank key or not for this list: ignore
                } else {
                    audioCache.setItemStatusInternal(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded in EXTRA_FILE.
                    // Otherwise broadcastError sends the generic error with an empty EXTRA_FILE.
                    if (errorMessage != null && errorMessage.length() != 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for DOWNLOADED: a download for this list, or one still
                    // pending, gives back its slot.
                    if (isForThisList || isPending(key)) {
                        removePending(key);
                        releasePending();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were forwarded for another cache file.
     * Keys come in EXTRA_KEY rather than EXTRA_FROM_URI, and there is no check against
     * currentFile. Only the pending state decides whether a slot is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key, updaterAction;

            updaterAction = intent.getAction();
            if ("com.almevio.txt.AudioCacheUpdater.broadcast.SAVED".equals(updaterAction)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                String tofile = intent.getStringExtra(EXTRA_PATH);

                // Autoplay fires before the DOWNLOADED broadcast, in the same order as on the
                // downloader path.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // The pending state is read before removal, because the release further down
                // depends on it after the key is gone.
                boolean releasePending = isPending(key);
                if (releasePending) {
                    removePending(key);
                }
                // BROADCAST_DOWNLOADED is sent on every SAVED with a key, pending or not, and the
                // path may be null.
                broadcastDownloaded(key, tofile);
                if (releasePending) {
                    releasePending();
                }
                return;
            }
            // Cancel and error from the updater send no broadcast of their own. They only give
            // back the slot of a pending key.
            if ("com.almevio.txt.AudioCacheUpdater.broadcast.CANCELLED".equals(updaterAction)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPending(key)) {
                    removePending(key);
                    releasePending();
                }
                return;
            }
            if ("com.almevio.txt.AudioCacheUpdater.broadcast.ERROR".equals(updaterAction)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPending(key)) {
                    removePending(key);
                    releasePending();
                }
                return;
            }
        }
    }

    /**
     * Acts only on a result whose file name equals savingFile, so a result for a file that is no
     * longer being saved is dropped. Each handled outcome clears savingFile, so a later save of
     * the same name is no longer refused by startSaving, and then checks nextFile for a follow-up
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String generatedFilename, saverAction;

            saverAction = intent.getAction();
            if ("com.almevio.txt.AudioCacheSaver.broadcast.SAVED".equals(saverAction)) {
                generatedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (generatedFilename == null || !generatedFilename.equals(savingFile)) {
                    return;
                }
                // lastSaveTime is the time the save started, so a change made while the save was
                // running still counts as unsaved.
                lastSaveTime = saveStartTime;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, generatedFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // savingFile is cleared before the follow-up load, so startSaving no longer treats
                // this name as in flight.
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
                return;
            }
            if ("com.almevio.txt.AudioCacheSaver.broadcast.CANCELLED".equals(saverAction)) {
                generatedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (generatedFilename == null || !generatedFilename.equals(savingFile)) {
                    return;
                }
                // lastSaveTime is not moved on cancel, so the map still counts as changed and the
                // next saveIfModified tries again.
                broadcastCancelled(generatedFilename);
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
                return;
            }
            if ("com.almevio.txt.AudioCacheSaver.broadcast.ERROR".equals(saverAction)) {
                generatedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (generatedFilename == null || !generatedFilename.equals(savingFile)) {
                    return;
                }
                // lastSaveTime is likewise left as is on error, so unsaved changes remain flagged.
                broadcastError();
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
                return;
            }
        }
    }

    /**
     * Handles loader results for two kinds of requests. A normal load from startLoading is matched
     * against currentFile or loadingFile. A merge load from preloadCache is marked with
     * EXTRA_MERGE_AND_DELETE and is never tracked in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheFilename;

            String loaderAction = intent.getAction();
            if ("com.almevio.txt.AudioCacheLoader.broadcast.LOADED".equals(loaderAction)) {
                cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFilename == null || cacheFilename.length() == 0) {
                    return;
                }
                // Merge branch: the loaded map takes over the current entries, is adopted under
                // currentFile, and its own file is deleted and marked not found.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean success = false;
                    // A file name equal to currentFile is not merged into itself, and success
                    // stays false, so no LOADED broadcast follows.
                    if (cacheFilename.length() > 0 && !cacheFilename.equals(currentFile)) {
                        // The map is looked up in the static registry under the loaded file name.
                        // When no map is registered there, nothing changes and no broadcast is
                        // sent.
                        AudioCacheMap newCacheMap = getCache(cacheFilename);
                        if (newCacheMap != null) {
                            // This service's callbacks are attached, so deletions and status
                            // changes in the adopted map reach its broadcasts and mark changes.
                            newCacheMap.deleteListener = deleteCallback;
                            newCacheMap.statusListener = statusCallback;
                            if (newCacheMap != audioCache) {
                                if (audioCache != null) {
                                    // Transpose keys from the current list to the new one:
                                    newCacheMap.mergeAndClear(audioCache);
                                }
                            }
                            // The adopted map is registered under currentFile and its entry under
                            // the loaded name is removed below. The registry then holds it once,
                            // under the name it will be saved as.
                            audioCache = newCacheMap;
                            registerCache(currentFile, audioCache);
                            // getFileStreamPath resolves the bare name inside the app's private
                            // files directory. The delete runs on a FileDeleteTask and its result
                            // is not checked.
                            File mergedFile = getFileStreamPath(cacheFilename);
                            String absolutePath = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The result is ignored
                                    }
                                });
                                deleteTask.execute(absolutePath);
                            }
                            // The file is marked not found at once, so preloadCache skips it from
                            // now on, even before the background delete finishes.
                            markNotFound(AudioCacheService.this, cacheFilename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(cacheFilename);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // The merge counts as a change, so the merged map is written under
                        // currentFile by the next saveIfModified.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                    }
                    return;
                }
                // Normal load: only a result for the current file switches maps. Here
                // switchCurrentFile runs with merging on, moving the in-memory entries into the
                // registered map for this name.
                if (cacheFilename.equals(currentFile)) {
                    // If no map is registered under this name, switchCurrentFile creates a fresh
                    // one and calls startLoading. While loadingFile still holds this same name,
                    // that call returns at its duplicate check.
                    switchCurrentFile(cacheFilename, true);
                    if (cacheFilename.equals(nextFile)) {
                        nextFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFilename);
                    // loadingFile is cleared here, on cancel and on failure; a LOADED broadcast for
                    // another file leaves it set.
                    loadingFile = "";
                } else if (cacheFilename.equals(loadingFile)) {
                    // A load that finished for a file that is no longer current only clears the
                    // in-flight mark, with no switch and no broadcast.
                    loadingFile = "";
                }
                return;
            }
            if ("com.almevio.txt.AudioCacheLoader.broadcast.CANCELLED".equals(loaderAction)) {
                cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is matched only against loadingFile. Merge loads never set it, so their
                // cancels are ignored.
                if (cacheFilename == null || !cacheFilename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(cacheFilename);
                loadingFile = "";
                return;
            }
            if ("com.almevio.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(loaderAction)) {
                cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge request, a missing file is recorded so that preloadCache does not
                // ask for it again, and no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, cacheFilename);
                    return;
                }
                if (cacheFilename == null || !cacheFilename.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
                return;
            }
            if ("com.almevio.txt.AudioCacheLoader.broadcast.ERROR".equals(loaderAction)) {
                cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge loads are dropped without marking the file, so a later
                // preloadCache may try it again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (cacheFilename == null || !cacheFilename.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted but do nothing there.
     */
    public static final String ACTION_START = "com.almevio.txt.AudioCache.action.START";

    public static final String ACTION_LOAD_CACHE = "com.almevio.txt.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.almevio.txt.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.almevio.txt.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.almevio.txt.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.almevio.txt.AudioCache.action.DELETE";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.almevio.txt.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.almevio.txt.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.almevio.txt.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.almevio.txt.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_SAVED = "com.almevio.txt.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.almevio.txt.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.almevio.txt.AudioCache.broadcast.CANCELLED";

    /**
     * EXTRA_FILE holds the item key in status-change and file-error broadcasts, and an error
     * message or "" in error broadcasts.
     */
    public static final String EXTRA_FILE = "com.almevio.txt.extra.FILE";
    public static final String EXTRA_FILENAME = "com.almevio.txt.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.almevio.txt.extra.STATUS";
    public static final String EXTRA_KEY = "com.almevio.txt.extra.KEY";
    public static final String EXTRA_PATH = "com.almevio.txt.extra.PATH";
    public static final String EXTRA_FROM_URI = "com.almevio.txt.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.almevio.txt.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.almevio.txt.extra.AUTOPLAY_INTENT";

    /**
     * When true, a save request is carried out only if hasUnsavedChanges reports newer changes
     * than the last completed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.almevio.txt.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_TO_PATH = "com.almevio.txt.extra.TO_PATH";
    // This EXTRA_OVERWRITE extra forces a download even if the file is already downloaded
    public static final String EXTRA_OVERWRITE = "com.almevio.txt.extra.OVERWRITE";

    /**
     * Marks a load as a merge request from preloadCache. The loader receiver reads it back from
     * the loader's result broadcasts.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.almevio.txt.extra.MERGE_AND_DELETE";

    /**
     * Registry of maps keyed by cache file name. Being static, it is shared by every instance of
     * the service and is not cleared by onDestroy. It is created on the first registration, and
     * ConcurrentHashMap accepts no null keys or values, which registerCache's checks avoid.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A non-null map is stored under the key and a null map removes the entry. Blank or null keys
     * are ignored, and a new entry for an existing key replaces the old one.
     */
    public static void registerCache(String key, AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(key, audioCacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a blank key, before anything was registered, or for an unknown name.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap audioCacheMap = null;

        if (key != null && key.length() > 0 && cacheMaps != null) {
            audioCacheMap = cacheMaps.get(key);
        }

        return audioCacheMap;
    }

    public AudioCacheService() {
    }

    /**
     * The builder is created on first use and shared by the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * currentFile names the cache file that audioCache belongs to. It stays "" until
     * setCurrentFile or a load switch sets it, and save and load requests without a name fall back
     * to it.
     */
    private String currentFile = "";
    private String nextFile = "";

    /**
     * savingFile names the save in flight and is "" when none is running. It is null until
     * onCreate sets it to "". It blocks a second save of the same name and is used to match saver
     * results.
     */
    private String savingFile;

    /**
     * loadingFile names the load in flight in the same way, blocking duplicate loads and matching
     * loader results.
     */
    private String loadingFile;

    /**
     * These are milliseconds from System.currentTimeMillis. lastChangeTime is moved by status
     * changes and loads, saveStartTime when a save starts, and lastSaveTime only when a save
     * succeeds.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * activeDownloads counts downloads holding the foreground state. pendingDownloads holds their
     * keys and is null when empty. Each pending key should account for one count, which the
     * isPending checks before counting and releasing keep in step.
     */
    private int activeDownloads;
    private Set<String> pendingDownloads;

    /**
     * This delete listener is attached to every map the service adopts. A successful removal
     * broadcasts DELETED with key and path, and a failed one broadcasts a file error with a
     * formatted message.
     */
    private AudioCacheMap.EntryRemovalListener deleteCallback = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map field is package-visible and starts as an empty map with the delete listener.
     * onCreate attaches the status listener, and onDestroy sets the field to null.
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteCallback);

    /**
     * Example: a change at 100, a save started at 200, then a change at 250. After SAVED,
     * lastSaveTime is 200 and 250 > 200, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Set in onCreate. All broadcast helpers and receivers use it, so they must not run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private StatusCallback externalListener;
    /**
     * Each status change marks the map as changed, broadcasts STATUS_CHANGE with the enum name and
     * key, and then passes the change to externalListener when one is set.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onChange(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onChange(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        // The broadcast manager is fetched first, since the receivers registered below and the
        // callbacks depend on it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW: the notification shows without sound. The channel id must match the
            // one used in getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            String audioManagerNotificationChannel = getString(R.string.audio_manager_notification_channel);
            // The channel id "audio_cache" must equal the one in getNotificationBuilder.
            // VISIBILITY_SECRET hides the notification on the lock screen, and badges, lights and
            // vibration are turned off.
            NotificationChannel notifChannel = new NotificationChannel("audio_cache", audioManagerNotificationChannel, importance);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifChannel.setShowBadge(false);
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifChannel);
        }

        // A null or EMPTY map is replaced by a new one bound to deleteCallback before
        // statusCallback is attached, so status changes land in a map of the service's own.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteCallback);
        }
        audioCache.statusListener = statusCallback;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.txt.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almevio.txt.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almevio.txt.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almevio.txt.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almevio.txt.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almevio.txt.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile becomes "" here, and loadingFile below, so the equals checks in the
                // receivers compare against a non-null value.
                this.savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almevio.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almevio.txt.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almevio.txt.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almevio.txt.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almevio.txt.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives during or after cleanup.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just cleared, so a save of currentFile still marked in flight does not
        // block this final save.
        saveIfModified();
        if (audioCache != null) {
            // The listeners are detached because the map may stay in the static registry and must
            // not call back into a destroyed instance.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true; // Allow rebinding
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START_NOT_STICKY means the service is not recreated
        // after the process is killed unless new commands arrive.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFile. If both are empty, startSaving
            // returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: onlyIfChanged true with lastChangeTime 500 and lastSaveTime 500 skips the
            // save; a change at 600 would let it run.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // The name uses the same fallback. startLoading ignores a blank name or a load already
            // in flight for it.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String cacheKey = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The true or false result of startDownload is not used on this path.
            startDownload(cacheKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String cacheKey = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is likewise not used. A failed delete shows up only as an error broadcast
            // from the callback.
            deleteCachedFile(cacheKey);
        }
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is ongoing and alerts only once, so repeated progress updates on it do
            // not make sound or pop up again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under currentFile only when changes are newer than the last completed
     * save. It is called from onDestroy and when the last download slot is released.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            // Saving always targets currentFile, whatever file another call may have saved.
            startSaving(currentFile, audioCache);
        }
    }

    private void saveCache(String filename) {
        // Always saves the current map, even under a name other than currentFile, which registers
        // it under that name too.
        startSaving(filename, audioCache);
    }

    /**
     * The set is created on first use. removePending sets it back to null when it empties, so null
     * and empty mean the same to isPending.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Writes the key "notfound_" plus the file name, which preloadCache reads, and only ever
     * writes true. apply writes asynchronously, so the call returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true); // Only write 'true'.
                editor.apply();
            }
        }
    }

    /**
     * Rejects a blank name, a null map, or a save of the same name already running. Only the file
     * name goes into the intent, so the map is registered under that name before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0 || audioCacheMap==null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent saveintent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, audioCacheMap);
        saveintent.putExtra(EXTRA_FILENAME, filename);
        this.savingFile = filename;
        // The start time is kept and copied into lastSaveTime only when SAVED arrives, which keeps
        // changes made during the save flagged.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveintent);
    }

    /**
     * Rejects a blank name or a load already running for it. The loader is started with plain
     * startService, not as a foreground service.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent loadintent = new Intent(this, AudioCacheLoader.class);
        loadintent.putExtra(EXTRA_FILENAME, filename);
        this.loadingFile = filename;
        startService(loadintent);
        // Starting a load of the name waiting in nextFile consumes it.
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Makes filename the current cache file. A map registered under that name is adopted, and
     * otherwise a new empty map is created and a load is started for it.
     */
    private void switchCurrentFile(String filename, boolean autoSave) {
        AudioCacheMap newCacheMap = getCache(filename);
        if (newCacheMap == null) {
            // The fresh map is registered before the load starts, and the entries of the previous
            // map are not moved into it.
            audioCache = new AudioCacheMap(deleteCallback);
            audioCache.statusListener = statusCallback;
            registerCache(filename, audioCache);
            startLoading(filename);
        } else {
            newCacheMap.deleteListener = deleteCallback;
            newCacheMap.statusListener = statusCallback;
            // With autoSave true the previous map's entries are merged into the adopted one.
            // setCurrentFile passes false after saving, and then the previous map is simply left
            // behind.
            if (autoSave) {
                if (audioCache != null && newCacheMap != audioCache) {
                    // Transpose keys from the current list to the new one:
                    newCacheMap.mergeAndClear(audioCache);
                }
            }
            audioCache = newCacheMap;
        }
        // currentFile is updated last, in both cases.
        currentFile = filename;
    }

    /**
     * The generic error carries "" in EXTRA_FILE, which tells it apart from the key-specific error
     * below.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * A key-specific error: EXTRA_FILE holds the key and the message goes in a separate
     * error-message extra.
     */
    final void broadcastFileError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.txt.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The DELETED action has no public constant. Listeners get the key in EXTRA_FROM_URI and the
     * removed path in EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.txt.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key and whenever the set is null, which is also the case when it has
     * emptied.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Example: with two downloads counted, the first release takes the count from 2 to 1 and
     * nothing else happens. The second takes it to 0, saves if modified, and stopForeground(true)
     * removes the notification.
     */
    private void releasePending() {
        // Every release must match one increment in startDownload or for a download first seen
        // as DOWNLOADING. Releases for items that were never pending are blocked by the isPending
        // checks in the callers.
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Three cases: the same name does nothing, and no current name switches with merging.
     * Otherwise the current map is registered and saved under its own name, then the service
     * switches without merging.
     */
    public final void setCurrentFile(String filename) {
        // Switches to another cache map, saving the current one first.
        if (filename.length() <= 0) {
            return;
        }
        if (audioCache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchCurrentFile(filename, true);
                return;
            }
            registerCache(currentFile, audioCache);
            // If a save of currentFile is already running, startSaving skips this one, and the
            // switch below goes ahead anyway.
            saveCache(currentFile);

        }
        // With audioCache null, as after onDestroy, the switch happens without saving anything
        // first.
        switchCurrentFile(filename, false);
    }

    public final boolean queueDownload(String key) {
        return (startDownload(key, false, false, null));
    }
    /**
     * Returns true when the key is already pending, the file is cached and still on disk, or the
     * request was handed to FileDownloader. Returns false when there is no map, the key is blank,
     * or caching is disabled.
     */
    public final boolean startDownload(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true; // Already queued or downloading.
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground starts before any check, so every path that returns true or false has
        // already counted a download. The skip and fail paths below call releasePending.
        activeDownloads += 1;
        // Every call that gets past the pending check enters the foreground state, even one that
        // ends in the skip or failure paths below.
        startForeground(R.id.audio_download_notification, notification);
        if (audioCache != null && key != null && key.length() > 0) {
            // Example: the key is cached but its file was deleted from disk, so the check fails
            // and a new download with a newly generated path follows.
            if (!forceDownload && audioCache.isCached(key)) {
                // Only skip the download if the cached file is still on disk.
                String path = audioCache.getPath(key);
                if (new File(path).exists()) {
                    audioCache.setItemStatusInternal(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.almevio.txt.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    // This release matches the increment made above.
                    releasePending();
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                audioCache.setItemStatusInternal(key, CacheItem.CacheState.QUEUED);
                // The mkdirs result is not checked; an existing directory is fine.
                new File(audioCache.getDirectory()).mkdirs();
                String path = audioCache.generatePath(key);
                // The generated path is stored on the item first and then read back through
                // getPath for the intent.
                audioCache.setItemPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, audioCache.getPath(key));
                intent.putExtra("com.almevio.txt.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The receiver compares this name, as found in the downloader's broadcasts, with
                // currentFile to decide whether a result belongs to this list.
                intent.putExtra("com.almevio.txt.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.almevio.txt.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Overwrite is always sent as false here. forceDownload only bypasses the cache
                // check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimelist = new ArrayList<String>();
                mimelist.add("text/html");
                intent.putStringArrayListExtra("com.almevio.txt.extra.UNACCEPTABLE_MIME_TYPES", mimelist);
                startService(intent);
                // The key is added after startService, so it is pending by the time the
                // DOWNLOADING broadcast is handled, and that handler does not count it again.
                addPending(key);
                return true;
            }
        }
        // Reached with no map, a blank or null key, or caching disabled; the count taken above is
        // given back.
        releasePending();
        return false;
    }

    /**
     * Starts a merge load of another cache file. The loader receiver merges the result into the
     * current map and deletes the file. A null filename would throw, since the length is read
     * without a check.
     */
    public final void preloadCache(String filename) {
        // Loads another cache file to merge it into the current one and delete it afterwards.
        // Files already known to be missing are skipped.

        if (filename.length() > 0) {
            // Name's good, proceed.
        } else {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        // Skips names marked not found and the current file. Nothing is recorded in loadingFile
        // for merge loads.
        if (!notFound && !filename.equals(currentFile)) {
            Intent loadintent = new Intent(this, AudioCacheLoader.class);
            loadintent.putExtra(EXTRA_FILENAME, filename);
            loadintent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadintent);
        }
    }

    public final void updateProgress(String key, int progress) {
        if (audioCache != null) {
            // These setters do nothing after onDestroy has set the map to null.
            audioCache.setProgressInternal(key, progress);
        }
    }

    public final void setItemDownloaded(String key, boolean isDownloaded) {
        if (audioCache != null) {
            audioCache.setItemDownloadedInternal(key, isDownloaded);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (audioCache != null) {
            audioCache.setItemStatusInternal(key, status);
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent a cancel. The slot is given back when the
     * downloader's CANCELLED broadcast arrives for a pending key.
     */
    public final void cancelDownload(String key) {
        if (audioCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = audioCache.getItemStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.almevio.txt.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.almevio.txt.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.almevio.txt.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns false when there is no map, the key is blank, caching is off, or the item is not
        // cached; true means the delete was done or started.
        if (audioCache == null || key == null || key.isEmpty() || !CacheSettings.isCacheEnabled() || !audioCache.isCached(key)) {
            return false;
        }
        final String path = audioCache.getPath(key);
        if (path == null || path.length() <= 0) {
            // True with no recorded path means nothing was removed and the item state is left
            // unchanged.
            return true; // No path recorded, nothing to delete.
        }
        File file = new File(path);
        if (!file.exists()) {
            // A file already gone is treated as deleted: the item is marked not downloaded and
            // READY, but no DELETED broadcast is sent.
            audioCache.setItemDownloadedInternal(key, false);
            audioCache.setItemStatusInternal(key, CacheItem.CacheState.READY);
            return true; // Already deleted.
        }
        // The callback updates the map the file was deleted from, even if the list has switched or
        // the service was destroyed by the time it runs.
        final AudioCacheMap cache = audioCache;
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cache.setItemDownloadedInternal(key, false);
                    cache.setItemStatusInternal(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The delete runs asynchronously, so true here means it was started, not that the file is
        // gone.
        deleteTask.execute(path);
        return true;
    }

    public final CacheItem getItem(String key) {
        if (audioCache == null) {
            // After onDestroy an empty item is returned instead of null, so callers need no null
            // check.
            return CacheItem.createEmpty();
        }
        return audioCache.getItemCopy(key);
    }

    public final boolean hasItem(String key) {
        if (audioCache == null) {
            return false;
        }
        return (audioCache.hasItem(key));
    }

    public final boolean isCached(String key) {
        if (audioCache == null) {
            return false;
        }
        return (audioCache.isCached(key));
    }

    /**
     * Full path for a stored cache file name: an absolute path is returned as is, a bare name is
     * resolved against the current map's directory; "" when there is no map or the name is blank.
     */
    public final String getCachePath(String fileName) {
        // Example: "a.mp3" becomes the map directory plus "/a.mp3", while "/sdcard/a.mp3" is
        // returned unchanged.
        if (audioCache == null || fileName == null || fileName.length() == 0) {
            return "";
        }
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(audioCache.getDirectory(), fileName).getAbsolutePath();
    }

    public final String getFilePath(String key) {
        // Returns "" after onDestroy; otherwise it returns whatever the map holds for the key.
        if (audioCache == null) {
            return "";
        }
        return audioCache.getPath(key);
    }

}
