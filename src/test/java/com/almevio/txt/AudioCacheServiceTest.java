/*
 * Tests AudioCacheService and FileDownloader end to end: intents go through the application, and
 * every local broadcast whose action is in ACTIONS is recorded in received for all and last to
 * search. setUp fills a 5 MB body with a fixed pattern and starts an HTTP server on a free port
 * that returns it for .ogg paths, a login page for .html paths and 404 for the rest, counting each
 * request in hits. A path with slow or hold in it stops after 3 MB until resume or hold opens,
 * which lets tests cancel or queue during a running download. connect points the service at a
 * cache file and waits for it to load or fail, then clears received.
 */
package com.almevio.txt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService, FileDownloader and the cache helper services, driven by the app's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 5 MB is more than the 3 MB a held reply sends first, so a held download is part way through
     * while it waits.
     */
    private static final int SIZE = 5 * 1024 * 1024;
    /**
     * Every action the recorder listens for; a broadcast with any other action is not recorded.
     */
    private static final String[] ACTIONS = {
            "com.almevio.txt.FileDownloader.broadcast.PROGRESS", "com.almevio.txt.FileDownloader.broadcast.CANCELLED",
            "com.almevio.txt.FileDownloader.broadcast.ERROR", AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
            "com.almevio.txt.AudioCache.broadcast.ALREADY_IN_CACHE", "com.almevio.txt.AudioCache.broadcast.DELETED"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by recorder as broadcasts arrive; connect and some tests empty it so later waits see
     * only new broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final byte[] data = new byte[SIZE];
    /**
     * Counts every request the server receives, including those that end in 404 or a cancelled
     * reply.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens the rest of the slow.ogg body.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Opens the rest of the hold.ogg body.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Runs each exchange on a pool thread, so a held reply does not block the next request.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            // Each byte is derived from its index, so a reordered or cut copy fails
            // assertArrayEquals; for example, at i = 4096 the value is 4096 * 31 + 1 = 126977,
            // which casts to the byte 1.
            data[i] = (byte) (i * 31 + (i >> 12));
        }
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith(".html")) {
                    reply(exchange, 200, "text/html; charset=utf-8", "<html>login</html>".getBytes("UTF-8"), null);
                } else if (path.endsWith(".ogg") && !path.contains("missing")) {
                    // slow is checked before hold, so a path containing both waits on resume.
                    reply(exchange, 200, "audio/ogg", data, path.contains("slow") ? resume : path.contains("hold") ? hold : null);
                } else {
                    reply(exchange, 404, "text/plain", "no".getBytes("UTF-8"), null);
                }
            } catch (Exception e) {
                // the client went away (cancelled)
            } finally {
                // Closed in every case, including after a client has gone away mid-reply.
                exchange.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Set before CacheSettings.init, so the settings are read with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheSettings.init(app);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opening both latches lets any held reply finish, so stopping the server and the executor
        // is not kept waiting.
        resume.countDown();
        hold.countDown();
        // the broadcast manager is a singleton that outlives the test: unregister every receiver
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroy(AudioCacheService.class);
        server.stop(0);
        executor.shutdownNow();
        // Registers null for each cache file the tests use, so no test starts with another test's
        // registered cache.
        for (String name : new String[] {"audio_cache.dat", "Audio501029_cache.dat", "Audio501031_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /** Sends the body; with a latch, the first 3 MB, then the rest once the latch opens. */
    private void reply(HttpExchange exchange, int code, String type, byte[] body, CountDownLatch latch) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even for a held reply, so the client knows the total size
        // before the pause.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        // With a latch, 3145728 bytes go first and the remaining 2097152 after it opens; with
        // none, the whole body goes in the first write and the second writes 0 bytes.
        int half = latch != null ? 3 * 1024 * 1024 : body.length;
        out.write(body, 0, half);
        out.flush();
        if (latch != null) {
            // Waits at most 20 seconds, then sends the rest even if the latch never opened.
            latch.await(20, TimeUnit.SECONDS);
        }
        out.write(body, half, body.length - half);
        out.close();
    }

    /** The activities' connection code: the shared cache file, loaded (or found missing) before going on. */
    private AudioCacheService connect(String cacheFile) {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Loading the named file ends in LOADED or ERROR, and either one counts as connected.
        service.setCurrentFile(cacheFile);
        host.runUntil(() -> last(AudioCacheService.BROADCAST_LOADED) != null || last(AudioCacheService.BROADCAST_ERROR) != null, 20000);
        // Cleared so the load's broadcasts cannot satisfy the test's own waits.
        received.clear();
        return service;
    }

    private void sendDownload(String uri) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra("com.almevio.txt.extra.FROM_URI", uri);
        // Autoplay is off, so the download is tested without starting playback.
        intent.putExtra("com.almevio.txt.extra.AUTOPLAY", false);
        app.startService(intent);
    }

    private List<Intent> all(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent last(String action) {
        List<Intent> list = all(action);
        // Null when no broadcast with that action has been recorded.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void waitFor(String action) {
        host.runUntil(() -> last(action) != null, 20000);
    }

    private boolean foregroundStopped() {
        return shadowOf(host.service(AudioCacheService.class)).isForegroundStopped();
    }

    /** A DOWNLOAD intent fetches into the cache, and the saved map comes back in a new process. */
    @Test
    public void downloadIsCachedSavedAndLoadedAgain() throws Exception {
        String uri = base + "tone.ogg";
        connect("audio_cache.dat");
        sendDownload(uri);
        waitFor(AudioCacheService.BROADCAST_SAVED);

        List<Intent> progress = all("com.almevio.txt.FileDownloader.broadcast.PROGRESS");
        // Exactly two progress reports for the 5 MB body; the first carries the full size and at
        // least 2 MB already fetched.
        assertEquals(2, progress.size());
        assertEquals(SIZE, progress.get(0).getLongExtra("com.almevio.txt.extra.TOTAL_BYTES", 0));
        assertTrue(progress.get(0).getLongExtra("com.almevio.txt.extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        String path = last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(path.startsWith(CacheSettings.getCacheDirectory()) && path.endsWith(".ogg"));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // The .part file is gone once the finished file is in place.
        assertFalse(new File(path + ".part").exists());
        assertTrue(foregroundStopped());

        // Destroying the service and clearing the registration make connect read the saved map
        // from the file again.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService service = connect("audio_cache.dat");
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(path, item.filePath);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // getCachePath resolves both the full path and the bare file name to the cached file.
        assertEquals(path, service.getCachePath(path));
        assertEquals(path, service.getCachePath(new File(path).getName()));
    }

    /** A cached file is not fetched again, its file is deleted by DELETE, and both leave the foreground. */
    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() {
        String uri = base + "tone.ogg";
        AudioCacheService service = connect("audio_cache.dat");
        sendDownload(uri);
        waitFor(AudioCacheService.BROADCAST_DOWNLOADED);
        String path = service.getFilePath(uri);

        sendDownload(uri);
        waitFor("com.almevio.txt.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, hits.get());
        // An item answered from the cache is left READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertTrue(foregroundStopped());

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
        delete.putExtra("com.almevio.txt.extra.FROM_URI", uri);
        app.startService(delete);
        waitFor("com.almevio.txt.AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting removes the file and the cached flag but keeps the item, still READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    /** An HTML page and an HTTP error end as errors with a message, with no file left behind. */
    @Test
    public void htmlReplyAndHttpErrorAreRefused() {
        AudioCacheService service = connect("audio_cache.dat");
        String[] uris = {base + "login.html", base + "missing.ogg"};
        // Each error message must contain the content type or the status code, in the same order
        // as uris.
        String[] expected = {"text/html", "404"};
        for (int i = 0; i < uris.length; i++) {
            // Cleared for each address so the wait sees only this download's ERROR.
            received.clear();
            sendDownload(uris[i]);
            waitFor(AudioCacheService.BROADCAST_ERROR);
            assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains(expected[i]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uris[i]).state);
            assertFalse(service.isCached(uris[i]));
            String path = service.getFilePath(uris[i]);
            // Neither the final file nor its .part file is left.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertTrue(foregroundStopped());
        }
    }

    private boolean progressFor(String uri) {
        for (Intent intent : all("com.almevio.txt.FileDownloader.broadcast.PROGRESS")) {
            // Matches on the source address extra, since more than one download may report
            // progress.
            if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel stops a running download and leaves no file; the downloader's second CANCELLED for it
     * does not release the slot of a download started after it.
     */
    @Test
    public void cancelWhileDownloading() {
        String uri = base + "slow.ogg";
        String next = base + "hold.ogg";
        AudioCacheService service = connect("audio_cache.dat");
        sendDownload(uri);
        // Waits until the slow body has started, so the cancel hits a running fetch.
        host.runUntil(() -> progressFor(uri), 20000);
        service.cancelDownload(uri);
        host.step();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertTrue(foregroundStopped());
        // Android destroys the downloader on its stopSelf(); the cancelled fetch still winds down
        host.destroy(FileDownloader.class);

        // The next download starts while the cancelled fetch is still held at 3 MB.
        sendDownload(next);
        host.runUntil(() -> progressFor(next), 20000);
        // Releasing the slow body lets the cancelled fetch end, which sends the second CANCELLED.
        resume.countDown();
        host.runUntil(() -> all("com.almevio.txt.FileDownloader.broadcast.CANCELLED").size() == 2, 20000);
        // That late CANCELLED did not stop the foreground, which belongs to the hold download
        // still running.
        assertFalse(foregroundStopped());

        // Once the hold download finishes, the foreground is stopped and the cancelled item stays
        // CANCELLED with no file.
        hold.countDown();
        waitFor(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(foregroundStopped());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(service.isCached(next));
    }

    /** A bare CANCEL, with no extras, stops whatever download is running. */
    @Test
    public void cancelWithNoExtrasStopsTheRunningDownload() {
        String uri = base + "slow.ogg";
        AudioCacheService service = connect("audio_cache.dat");
        sendDownload(uri);
        host.runUntil(() -> progressFor(uri), 20000);
        // Sent straight to FileDownloader with no extras at all, so no address is named.
        app.startService(new Intent("com.almevio.txt.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        host.step();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertTrue(foregroundStopped());
    }

    /** A cancel for a download still queued matches nothing running and must not turn into an error. */
    @Test
    public void cancelOfQueuedDownloadIsNoError() {
        String running = base + "slow.ogg";
        String queued = base + "tone.ogg";
        AudioCacheService service = connect("audio_cache.dat");
        sendDownload(running);
        sendDownload(queued);
        host.runUntil(() -> progressFor(running), 20000);
        // The cancel names tone.ogg while only slow.ogg is running.
        service.cancelDownload(queued);
        resume.countDown();
        host.runUntil(() -> service.isCached(queued), 20000);
        // Runs on for 300 more so that a late ERROR broadcast would have been recorded before the
        // checks.
        host.runFor(300);

        assertNull(last("com.almevio.txt.FileDownloader.broadcast.ERROR"));
        // The queued download still completes despite the cancel.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(queued).state);
    }

    /** A download that finishes after the user moved to another list is written to its own list's file. */
    @Test
    public void downloadForAnotherListGoesToTheUpdater() throws Exception {
        String uri = base + "tone.ogg";
        AudioCacheService service = connect("Audio501029_cache.dat");
        sendDownload(uri);
        // Delivers the DOWNLOAD intent before the switch, so the download starts for the first
        // list.
        host.deliver();
        service.setCurrentFile("Audio501031_cache.dat");
        waitFor(AudioCacheService.BROADCAST_DOWNLOADED);
        host.runUntil(() -> foregroundStopped(), 5000);

        String path = last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(new File(path).exists());
        // The current map, now the other list's, does not gain the item.
        assertFalse(service.hasItem(uri));
        // The finished download is written into the first list's file instead.
        CacheItem stored = AudioCacheMap.readFile(app, "Audio501029_cache.dat").getItemCopy(uri);
        assertTrue(stored.cached);
        assertEquals(path, stored.filePath);
        assertEquals(CacheItem.CacheState.DOWNLOADED, stored.state);
    }

    /** preloadCache folds a list's old file into the shared map (the shared entry wins), then deletes it. */
    @Test
    public void preloadMergesTheOldListFile() throws Exception {
        File dir = new File(CacheSettings.getCacheDirectory());
        dir.mkdirs();
        File kept = new File(dir, "kept.ogg");
        File replaced = new File(dir, "replaced.ogg");
        File other = new File(dir, "other.ogg");
        for (File file : new File[] {kept, replaced, other}) {
            // Empty files are enough, since only their existence is checked.
            new FileOutputStream(file).close();
        }
        // Both maps hold key k: the shared file's entry points to kept, the old list's entry to
        // replaced.
        write("audio_cache.dat", "{\"items\":{\"k\":{\"cached\":true,\"filePath\":\"" + kept + "\",\"state\":\"DOWNLOADED\",\"progress\":5}}}");
        write("Audio501029_cache.dat", "{\"items\":{\"k\":{\"cached\":true,\"filePath\":\"" + replaced + "\",\"state\":\"DOWNLOADED\"},"
                + "\"o\":{\"cached\":true,\"filePath\":\"" + other + "\",\"state\":\"DOWNLOADED\",\"progress\":7}}}");

        AudioCacheService service = connect("audio_cache.dat");
        service.preloadCache("Audio501029_cache.dat");
        // Waits for the merge's LOADED broadcast, the old file's removal and a DELETED broadcast.
        host.runUntil(() -> last(AudioCacheService.BROADCAST_LOADED) != null && !app.getFileStreamPath("Audio501029_cache.dat").exists()
                && last("com.almevio.txt.AudioCache.broadcast.DELETED") != null, 20000);

        assertEquals("Audio501029_cache.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(kept.getPath(), service.getFilePath("k"));
        assertEquals(5, service.getItem("k").progress);
        // The losing entry's file is deleted, while the files of entries that were kept stay.
        assertTrue(kept.exists() && !replaced.exists() && other.exists());
        assertEquals(other.getPath(), service.getFilePath("o"));
        assertEquals(7, service.getItem("o").progress);

        // With the old file gone, a second preload starts no service.
        service.preloadCache("Audio501029_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void write(String name, String json) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }
}
