/*
 * Holds an ordered list of audio tracks with a current position, plus the rules that move that
 * position: previous, advance, shuffle and repeat. PlaylistBuilder turns a screen's parallel
 * resource arrays (files, titles, descriptions, types) into a playlist and skips the podcast
 * feeds. PlaylistExpander walks the same arrays on a worker thread, fetches each feed over HTTP
 * and turns its RSS enclosures into remote items; its build() then yields the result.
 * PlaylistLoader saves a playlist as JSON through a temp file and a rename, and reads it back in
 * two calls, load() then getPlaylist(). The loader and the expander keep volatile state so another
 * thread can cancel or poll them while they run.
 */
package com.almevio.txt;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index, shared by reference between a screen, its adapter and
 * AudioService. It is not thread-safe: it is changed on the main thread only.
 */
public class Playlist {

    /** Stable identity: equal ids mean the same logical playlist. */
    public String id;
    public String name;
    public String title;
    public String description;
    /** Time in ms when the content was built or expanded; drives staleness. */
    public long timestamp;
    public int version;
    /** Assets sub-folder for ASSET items. */
    public String folder = "";
    public CreationMode creationMode;
    public String ownerClassName;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Defaults to Stopped; PlaylistAdapter reads it to choose the play or pause mark on the
     * current row.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; other values are set only after a range check or by the
     * navigation methods, which stay inside 0..size()-1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True if any non-blank entry of the arrays is a podcast feed. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (!isBlank(files[i]) && typeAt(types, files, i) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** The playlist is about to be shared with AudioService, which changes it on the main thread. */
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Values out of range other than -1 are ignored and the old index stays; for example, 5 on a
     * three-track list changes nothing.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Because of the validity check, -1 never counts as current, even when currentIndex is -1.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with AudioItem.areSame, not identity; the first match wins, so with duplicates the
     * lowest index is returned.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist (same id). */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /**
     * Compares position by position, so two lists with the same tracks in a different order
     * differ.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * From -1 this starts at the first track. At index 0 it wraps to the last track only under
     * ALL_TRACKS: on four tracks it goes from 0 to 3, and otherwise it stays at 0. An empty list
     * is left unchanged.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /** Moves to the next track; false when there is none (the index stays). */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The copy holds the same AudioItem references in its own list, so shuffling the copy leaves
     * this order alone, but changes to an item show in both.
     */
    public Playlist copy() {
        Playlist p = new Playlist();
        p.id = id;
        p.name = name;
        p.title = title;
        p.description = description;
        p.timestamp = timestamp;
        p.version = version;
        p.folder = folder;
        p.creationMode = creationMode;
        p.ownerClassName = ownerClassName;
        p.shuffleMode = shuffleMode;
        p.repeatMode = repeatMode;
        p.state = state;
        p.items.addAll(items);
        p.currentIndex = currentIndex;
        return p;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Missing arrays, indexes past the end and null elements all become "", so only files must
     * reach index i; the other parallel arrays may be shorter.
     */
    private static String entry(String[] array, int i) {
        return array != null && i < array.length && array[i] != null ? array[i] : "";
    }

    /** The track type of entry i of the parallel arrays. */
    private static AudioItem.TrackType typeAt(String[] types, String[] files, int i) {
        return AudioItem.TrackType.fromString(entry(types, i), files[i]);
    }

    /** Adds entry i of the four parallel arrays as an item. */
    private static void addEntry(List<AudioItem> list, String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Only the file is trimmed; title and description are kept as they appear in the arrays.
        list.add(new AudioItem(files[i].trim(), entry(titles, i), entry(descriptions, i), typeAt(types, files, i)));
    }

    public enum CreationMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * COMPLETED differs from MANUAL only under ONE_TRACK, where advance keeps the same track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Builds a playlist from the screen's resource arrays, or the empty seed that an expansion
     * starts from.
     */
    public static class PlaylistBuilder {
        private final List<AudioItem> items = new ArrayList<>();
        public String name;
        public CreationMode creationMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;

        public PlaylistBuilder(Context context) {
            // the arrays are read from the context given to fromResources
        }

        /**
         * Each call appends to what earlier calls added, so several array sets can feed one
         * playlist; blank file entries are skipped.
         */
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // feeds are left to the expander
                if (!isBlank(files[i]) && typeAt(types, files, i) != AudioItem.TrackType.PODCAST_FEED) {
                    addEntry(items, files, titles, descriptions, types, i);
                }
            }
            return this;
        }

        /**
         * The id is the builder's name, so two builds with the same name match(). Null modes
         * default to SEQUENTIAL and OFF. Under SHUFFLE the items are shuffled once here, while
         * currentIndex is still -1. The builder's list is copied, so each build is independent.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = name;
            p.name = name;
            p.creationMode = creationMode;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.ownerClassName = ownerClassName;
            p.timestamp = System.currentTimeMillis();
            p.version = 1;
            p.items.addAll(items);
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. Runs synchronously on the
     * calling (worker) thread.
     */
    public static class PlaylistLoader {
        /**
         * Once state is CANCELLED, enter() refuses to run and leave() does not overwrite it.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED and poll progress while load or
         * save runs.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed JSON is kept between load() and getPlaylist(); it stays null until a load
         * completes.
         */
        private JSONObject loaded;

        /**
         * No playlist to save; load() and getPlaylist() do not read this field.
         */
        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Check and set happen under the lock so they pair with leave(). Only CANCELLED makes this
         * return false; DONE or FAILED are moved back to RUNNING, so the same loader can run
         * again.
         */
        private boolean enter() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return false;
                }
                state = State.RUNNING;
                return true;
            }
        }

        /**
         * A cancel that happened during the work survives it, because the end state is recorded
         * only when not cancelled.
         */
        private void leave(State end) {
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = end;
                }
            }
        }

        /**
         * Reads the whole file into memory before parsing. Every failure marks FAILED before the
         * exception leaves. JSON errors are wrapped in an IOException that keeps the cause.
         */
        public void load(Context c, String fileName) throws IOException {
            if (!enter()) {
                return;
            }
            try {
                File file = c.getFileStreamPath(fileName);
                // A missing file surfaces as FileNotFoundException, which is an IOException, so it
                // also ends FAILED.
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = c.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A cancel during the read returns here without setting loaded or state, so
                // getPlaylist() still returns null.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Falls back to the file's last-modified time when the JSON has no timestamp.
                timestamp = json.optLong("timestamp", file.lastModified());
                loaded = json;
                leave(State.DONE);
            } catch (JSONException e) {
                leave(State.FAILED);
                throw new IOException("bad playlist file " + fileName, e);
            } catch (IOException | RuntimeException e) {
                leave(State.FAILED);
                throw e;
            }
        }

        /**
         * Returns null until load() has succeeded; each call builds a fresh Playlist from the same
         * JSON. A missing items array, a missing item uri or an unknown enum name throws, and each
         * of these becomes an IOException.
         */
        public Playlist getPlaylist(Context c) throws IOException {
            if (loaded == null) {
                return null;
            }
            try {
                JSONObject json = loaded;
                Playlist p = new Playlist();
                p.version = json.optInt("version", 1);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                // isNull is true both for a missing key and for JSONObject.NULL, so a field that
                // save() wrote as NULL reads back as Java null rather than as text.
                p.title = json.isNull("title") ? null : json.optString("title", null);
                p.description = json.isNull("description") ? null : json.optString("description", null);
                p.timestamp = json.optLong("timestamp", timestamp);
                p.folder = json.optString("folder", "");
                p.creationMode = json.isNull("creationMode") ? null : CreationMode.valueOf(json.getString("creationMode"));
                p.ownerClassName = json.isNull("ownerClassName") ? null : json.optString("ownerClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    String uri = o.getString("uri");
                    AudioItem item = new AudioItem(uri, o.optString("title", ""), o.optString("description", ""),
                            AudioItem.TrackType.fromString(o.optString("type", ""), uri));
                    item.artist = o.optString("artist", "");
                    item.album = o.optString("album", "");
                    item.year = o.optString("year", "");
                    p.items.add(item);
                }
                // A stored index that is out of range for the items read is ignored, which leaves
                // -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist file", e);
            }
        }

        /**
         * Null title, description, creation mode and owner are written as JSON null; null shuffle
         * or repeat modes are written as their defaults, matching what getPlaylist() assumes on
         * reading.
         */
        public void save(Context c, String fileName) throws IOException {
            enter();
            try {
                JSONObject json = new JSONObject();
                json.put("version", playlist.version);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title != null ? playlist.title : JSONObject.NULL);
                json.put("description", playlist.description != null ? playlist.description : JSONObject.NULL);
                json.put("timestamp", playlist.timestamp);
                json.put("folder", playlist.folder);
                json.put("creationMode", playlist.creationMode != null ? playlist.creationMode.name() : JSONObject.NULL);
                json.put("ownerClassName", playlist.ownerClassName != null ? playlist.ownerClassName : JSONObject.NULL);
                json.put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL).name());
                json.put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF).name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.getResourceString());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // Writing to a temp name and then renaming over the target means an interrupted
                // write leaves the previous file whole.
                String tmpName = fileName + ".tmp";
                try (OutputStream out = c.openFileOutput(tmpName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                File target = c.getFileStreamPath(fileName);
                // renameTo reports failure only by returning false, so it is turned into an
                // IOException here, which also marks FAILED.
                if (!c.getFileStreamPath(tmpName).renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                leave(State.DONE);
            } catch (JSONException e) {
                leave(State.FAILED);
                throw new IOException("cannot write playlist " + fileName, e);
            } catch (IOException | RuntimeException e) {
                leave(State.FAILED);
                throw e;
            }
        }
    }

    /**
     * Expands the podcast entries of the resource arrays by fetching each RSS feed and listing its
     * enclosures as remote items. Runs synchronously on the calling (worker) thread.
     */
    public static class PlaylistExpander {
        /**
         * Applied separately to the connect and to each read of every hop.
         */
        private static final int TIMEOUT_MS = 15000;
        private static final int MAX_REDIRECTS = 5;
        /**
         * Removes anything from < to the next >, so a description of "<p>Hi</p>" becomes "Hi".
         */
        private static final Pattern TAG = Pattern.compile("<[^>]*>");
        /**
         * Takes the first run of exactly four digits standing alone in pubDate as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private final String id;
        private final String name;
        /**
         * These public fields are not set by expand(); callers fill them, and build() copies them
         * into the playlist.
         */
        public long timestamp;
        public String description;
        public String title;
        public int version;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;
        /**
         * The live connection of the current hop, kept so cancel() on another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True until expand() starts, and false from then on, even after it ends.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The flag is set before disconnecting, so the IOException that the disconnect causes in a
         * blocked connect or read reaches expand() with cancelled already true and is not printed.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Walks the entries in order, so each feed's episodes land at the feed's position among
         * the plain tracks. The loop stops on cancel or on the first failure; any exception marks
         * failed, and build() then discards the partial items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; files != null && i < files.length && !cancelled && !failed; i++) {
                    if (isBlank(files[i])) {
                        continue;
                    }
                    if (typeAt(types, files, i) == AudioItem.TrackType.PODCAST_FEED) {
                        readFeed(files[i].trim(), entry(titles, i));
                    } else {
                        addEntry(items, files, titles, descriptions, types, i);
                    }
                }
            } catch (Exception e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            } finally {
                connection = null;
                running = false;
            }
            return this;
        }

        /**
         * Gives null unless expand() ran to the end without cancel or failure; for example, a call
         * before expand(), or one made from another thread mid-run, gives null. The result has no
         * current track.
         */
        public Playlist build() {
            if (cancelled || failed || !started || running) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.timestamp = timestamp;
            p.description = description;
            p.title = title;
            p.version = version;
            p.creationMode = CreationMode.AUTOMATIC;
            p.shuffleMode = ShuffleMode.SEQUENTIAL;
            p.repeatMode = RepeatMode.OFF;
            p.items.addAll(items);
            return p;
        }

        /**
         * Redirects are followed by hand. Each hop opens a new connection and stores it in
         * connection before the cancel check, so a cancel racing the open still disconnects it.
         * With MAX_REDIRECTS of 5, hops 0 to 4 follow and a sixth redirect response throws.
         */
        private void readFeed(String feedUrl, String albumTitle) throws IOException, XmlPullParserException {
            URL url = new URL(feedUrl);
            HttpURLConnection conn;
            for (int hop = 0; ; hop++) {
                conn = (HttpURLConnection) url.openConnection();
                connection = conn;
                if (cancelled) {
                    conn.disconnect();
                    return;
                }
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // redirects between http and https are followed here
                conn.setInstanceFollowRedirects(false);
                // Sends the request; a 3xx without a Location header falls through to the status
                // check below and throws.
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                    if (hop >= MAX_REDIRECTS) {
                        throw new IOException("too many redirects: " + feedUrl);
                    }
                    // Location may be relative and is resolved against the current hop's URL.
                    url = new URL(url, conn.getHeaderField("Location"));
                    conn.disconnect();
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                break;
            }
            try (InputStream in = conn.getInputStream()) {
                parseFeed(in, albumTitle);
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Namespace processing is off so the prefixed name itunes:author arrives as written. Items
         * without an enclosure url are dropped at their end tag. The RSS check runs only after the
         * whole document is read, so a non-RSS document adds no items before failing.
         */
        private void parseFeed(InputStream in, String albumTitle) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = "";
            String channelAuthor = "";
            List<String[]> entries = new ArrayList<>();
            String[] current = null; // title, description, enclosure url, pubDate
            boolean sawRss = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (cancelled) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("rss".equals(tag)) {
                        sawRss = true;
                    } else if ("item".equals(tag)) {
                        // Every field starts empty except the enclosure url, which stays null
                        // until an enclosure tag supplies it.
                        current = new String[] {"", "", null, ""};
                    } else if (current != null) {
                        if ("title".equals(tag)) {
                            current[0] = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            current[1] = TAG.matcher(parser.nextText()).replaceAll("").trim();
                        } else if ("enclosure".equals(tag)) {
                            current[2] = parser.getAttributeValue(null, "url");
                        } else if ("pubDate".equals(tag)) {
                            current[3] = parser.nextText();
                        }
                    } else if (parser.getDepth() == 3) {
                        if ("title".equals(tag)) {
                            channelTitle = parser.nextText().trim();
                        } else if ("itunes:author".equals(tag)) {
                            channelAuthor = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (current != null && !isBlank(current[2])) {
                        entries.add(current);
                    }
                    current = null;
                }
            }
            if (!sawRss) {
                throw new IOException("not an RSS feed");
            }
            // A title given for the feed in the resource arrays overrides the channel's own title.
            String album = !isBlank(albumTitle) ? albumTitle : channelTitle;
            for (String[] e : entries) {
                if (cancelled) {
                    return;
                }
                AudioItem item = new AudioItem(e[2].trim(), e[0], e[1], AudioItem.TrackType.REMOTE_FILE);
                item.album = album;
                item.artist = channelAuthor;
                Matcher m = YEAR.matcher(e[3]);
                // The year is empty when pubDate has no standalone four-digit number, including
                // when the item had no pubDate.
                item.year = m.find() ? m.group(1) : "";
                items.add(item);
            }
        }
    }
}
