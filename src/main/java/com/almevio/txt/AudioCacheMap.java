/*
 * Keeps the CacheItem records of one cache file in a HashMap guarded by the instance lock. Queries
 * give absent defaults for blank or unknown keys, while setters create records on demand through
 * getOrCreate and report each change to statusListener. Persistence goes through toJson and
 * putJson, with readFile and writeFile; writers of any map are serialized by a class-wide lock and
 * go through a temporary file renamed over the target. mergeAndClear moves another map's entries
 * in, deleting superseded files on a FileDeleteTask and reporting each deletion through
 * deleteListener.
 */
package com.almevio.txt;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one list, keyed by the remote uri. Shared between the main thread and the
 * cache services' worker threads, so every method is synchronized. Stored as a JSON file in the
 * app's files dir: {"items":{"key":{"cached":…,"filePath":…,"state":…,"progress":…}}}.
 */
public class AudioCacheMap {

    /**
     * Called after mergeAndClear deletes the file of a replaced entry; result is the delete task's
     * success flag for that path.
     */
    public interface EntryRemovalListener {
        void onResult(String key, String path, boolean result);
    }

    /** Read-only placeholder: queries answer "absent", mutators do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null, true);

    /**
     * Volatile so listeners can be set from any thread; each callback reads the field once into a
     * local before the null check and the call.
     */
    public volatile EntryRemovalListener deleteListener;
    /**
     * Fired from changed, which runs only inside synchronized methods, so the callback executes
     * while this map's lock is held.
     */
    public volatile StatusCallback statusListener;

    private final Map<String, CacheItem> entries = new HashMap<>();
    /**
     * When true, getOrCreate returns null, so every setter is a no-op, and mergeAndClear returns
     * without touching either map.
     */
    private final boolean readOnly;

    public AudioCacheMap(EntryRemovalListener deleteListener) {
        this(deleteListener, false);
    }

    private AudioCacheMap(EntryRemovalListener deleteListener, boolean readOnly) {
        this.deleteListener = deleteListener;
        this.readOnly = readOnly;
    }

    public synchronized boolean hasItem(String key) {
        // isKey rejects null and blank keys, so such keys always count as absent.
        return isKey(key) && entries.containsKey(key);
    }

    public synchronized CacheItem getItemCopy(String key) {
        CacheItem item = isKey(key) ? entries.get(key) : null;
        // Hands back item.copy() rather than the stored record; an absent key gives
        // CacheItem.createEmpty().
        return item != null ? item.copy() : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = isKey(key) ? entries.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = isKey(key) ? entries.get(key) : null;
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = isKey(key) ? entries.get(key) : null;
        // An absent key gives "" rather than null.
        return item != null ? item.filePath : "";
    }

    /**
     * Not synchronized because it reads no map state.
     */
    public String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /** The cache directory plus the SHA-1 of the key and the extension of the key's file name. */
    public String generatePath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, so SHA-1's 20 bytes give a
            // 40-character name; masking with 0xff stops negative bytes from sign-extending.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // Both getInstance and getBytes throw before anything is appended, so the hex hash
            // code is the whole name.
            name.append(Integer.toHexString(key.hashCode()));
        }
        // A key ending in "a.mp3" gives "<40 hex digits>.mp3"; a key with no extension gets no
        // dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return getDirectory() + "/" + name;
    }

    public synchronized void setItemPath(String key, String path) {
        // Null for a read-only map or a blank key, in which case nothing is stored and no listener
        // fires.
        CacheItem item = getOrCreate(key);
        if (item != null) {
            // A null path is stored as "", so mergeAndClear and toJson never meet a null filePath.
            item.filePath = path != null ? path : "";
            changed(key, item);
        }
    }

    public synchronized void setItemStatusInternal(String key, CacheItem.CacheState s) {
        CacheItem item = getOrCreate(key);
        // A null state is ignored, yet for a new key getOrCreate has already added an empty
        // record, with no listener call.
        if (item != null && s != null) {
            item.state = s;
            changed(key, item);
        }
    }

    public synchronized void setItemDownloadedInternal(String key, boolean downloaded) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setProgressInternal(String key, int progress) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            // Stored as given, with no range check.
            item.progress = progress;
            changed(key, item);
        }
    }

    /**
     * Moves the entries of other into this map, other winning on a key, and empties other. A file
     * of a replaced entry that is not the surviving entry's file is deleted.
     */
    public void mergeAndClear(AudioCacheMap other) {
        // Merging a map into itself would clear its own entries, so it is refused; a read-only
        // target leaves other untouched.
        if (other == null || other == this || readOnly) {
            return;
        }
        Map<String, CacheItem> moved;
        // The two locks are taken one after the other, never nested, so two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            moved = new HashMap<>(other.entries);
            other.entries.clear();
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : moved.entrySet()) {
                final String key = entry.getKey();
                CacheItem survivor = entry.getValue();
                CacheItem dropped = entries.put(key, survivor);
                // The old file is deleted only if it had a path, differs from the survivor's path
                // and still exists; when both records name the same file, it is kept.
                if (dropped != null && dropped.filePath.length() > 0 && !dropped.filePath.equals(survivor.filePath)
                        && new File(dropped.filePath).exists()) {
                    final String path = dropped.filePath;
                    // Deletion runs on a FileDeleteTask; the listener is read when the result
                    // arrives, with key and path captured as finals.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            EntryRemovalListener listener = deleteListener;
                            if (listener != null) {
                                listener.onResult(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                // Every moved key is reported, whether or not it replaced a record.
                changed(key, survivor);
            }
        }
    }

    /**
     * The state is stored by enum name, which putJson reads back with valueOf.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject items = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("cached", item.cached);
            json.put("filePath", item.filePath);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            items.put(entry.getKey(), json);
        }
        return new JSONObject().put("items", items);
    }

    /**
     * Adds to the current entries without clearing them first, so a key already present is
     * replaced. A missing "items" object throws JSONException.
     */
    synchronized void putJson(JSONObject root) throws JSONException {
        JSONObject items = root.getJSONObject("items");
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject json = items.getJSONObject(key);
            CacheItem item = CacheItem.createEmpty();
            // Missing fields fall back to false, "" and 0, and an unknown state name falls back to
            // NONE.
            item.cached = json.optBoolean("cached");
            item.filePath = json.optString("filePath", "");
            try {
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.progress = json.optInt("progress");
            entries.put(key, item);
        }
    }

    /** Reads a cache file of the app's files dir into a new map. */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // The whole file is buffered and decoded as UTF-8 before parsing; the stream is closed in
        // finally on every path.
        InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The new map has no listeners, so filling it reports nothing.
            AudioCacheMap map = new AudioCacheMap(null);
            map.putJson(new JSONObject(bytes.toString("UTF-8")));
            return map;
        } catch (JSONException e) {
            throw new IOException("Invalid cache file " + fileName, e);
        } finally {
            in.close();
        }
    }

    /** Writes this map to a cache file of the app's files dir through a temporary file. */
    void writeFile(Context context, String fileName) throws IOException {
        // Not synchronized on the instance; toJson takes the instance lock for the encoding step
        // only.
        File file = context.getFileStreamPath(fileName);
        File temp = context.getFileStreamPath(fileName + ".tmp");
        // the saver and the updater may write the same file from their own threads
        synchronized (AudioCacheMap.class) {
            byte[] data;
            try {
                data = toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException("Unable to encode " + fileName, e);
            }
            // MODE_PRIVATE truncates any temp file left behind by an earlier failed write.
            FileOutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // The target is replaced only by a fully written temp file; if the rename fails, the
            // temp file is removed and the old target is left as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + fileName);
            }
        }
    }

    /**
     * Callers hold the instance lock, since every caller is synchronized.
     */
    private CacheItem getOrCreate(String key) {
        if (readOnly || !isKey(key)) {
            return null;
        }
        CacheItem item = entries.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            entries.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onChange(key, item.state);
        }
    }

    private static boolean isKey(String key) {
        // A whitespace-only key such as "  " is rejected along with null and "".
        return key != null && key.trim().length() > 0;
    }
}
