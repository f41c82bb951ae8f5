/*
 * Runs the same load, save, expand and cancel checks against each of the six playlist managers,
 * for screens 29 to 34, found by reflection from the screen number. Commands go out as
 * startService intents named by the screen's prefix. Every broadcast with one of the five result
 * actions is recorded, and next() takes them strictly in order, so an extra or out-of-order
 * broadcast fails its action check. Status is read back from the shared preferences named after
 * the prefix. For expansion the test runs its own HTTP server, whose feedCode and latches let it
 * fail or hold a feed request.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the six playlist managers driven by the intents the screens send: LOAD, SAVE, EXPAND
 * (the screen-33 feed entry, served by this test on the port the sample data names) and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extra keys the managers read and send back, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String X = "com.almevio.txt.PlaylistManager.extra.";
    private static final long DAY = 86400000L;
    /**
     * Three items: the first has an escaped HTML description and a pubDate, the second has no
     * enclosure, and the third has no pubDate.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Channel</title><itunes:author>Almevio Sound</itunes:author>"
            + "<item><title>Ep 1</title><description>&lt;p&gt;First &lt;b&gt;one&lt;/b&gt;&lt;/p&gt;</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"http://localhost:8799/audio/tone_a.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://localhost:8799/audio/tone_b.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // n runs from 29 to 34 inclusive, giving six runs, each named by its screen number.
        for (int n = 29; n <= 34; n++) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final String prefix;
    private final Class<? extends Service> type;
    private HttpServer server;
    /**
     * volatile because server handler threads read these fields while the test thread sets them.
     */
    private volatile int feedCode = 200;
    /**
     * When set, the handler counts it down as a feed request arrives and then blocks on released
     * for up to ten seconds.
     */
    private volatile CountDownLatch requested;
    /**
     * Counted down in tearDown so that a held handler returns.
     */
    private final CountDownLatch released = new CountDownLatch(1);

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(int screen) throws ClassNotFoundException {
        // Screen 31 gives com.almevio.txt.Audio501031.PlaylistManager. and the class
        // com.almevio.txt.Audio501031_PlaylistManager; a screen number with no such class throws
        // ClassNotFoundException.
        prefix = "com.almevio.txt.Audio5010" + screen + ".PlaylistManager.";
        type = (Class<? extends Service>) Class.forName("com.almevio.txt.Audio5010" + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first means no handler is still waiting when stop(0) closes the server without
        // delay.
        released.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /feed.xml on the sample data's port (waiting while another test run holds it). */
    private void startFeed() throws Exception {
        // Retries every 100 ms while the port is taken, and rethrows the BindException on the
        // 302nd failed try, after about 30 seconds of waiting.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", ServiceHost.MEDIA_PORT), 0);
            } catch (BindException e) {
                if (attempt > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/feed.xml", exchange -> {
            if (requested != null) {
                requested.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = FEED.getBytes("UTF-8");
            // The body is sent with whatever code feedCode holds, so a 404 reply still carries the
            // feed.
            exchange.sendResponseHeaders(feedCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets a request held on released wait without blocking other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** A playlist file as a screen saves it, built from the screen-29 arrays. */
    private Playlist saveFile(String name, long timestamp) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Seed/" + prefix;
        Playlist p = builder.fromResources(app, R.array.Audio501029_track_files, R.array.Audio501029_track_titles,
                R.array.Audio501029_track_descriptions, R.array.Audio501029_track_types).build();
        // The timestamp is overwritten so tests can make the file fresh, two days old or, with
        // 1000, far in the past.
        p.timestamp = timestamp;
        new Playlist.PlaylistLoader(p).save(app, name);
        return p;
    }

    private Playlist read(String name) throws Exception {
        return AudioServiceTest.read(app, name);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private void send(Intent intent) {
        app.startService(intent);
        host.step();
    }

    /** Waits for the next broadcast (after those already taken) and returns it. */
    private Intent next(String broadcast) {
        int from = taken;
        // Waits up to 10000 for a broadcast beyond those already taken, then runs 50 more so any
        // work that follows it settles before the assertions.
        host.runUntil(() -> broadcasts.size() > from, 10000);
        host.runFor(50);
        Intent got = broadcasts.get(taken++);
        assertEquals(prefix + "broadcast." + broadcast, got.getAction());
        return got;
    }

    private int taken;

    private String status() {
        // Preferences are named by the prefix without its trailing dot, and the status is stored
        // under the key STATUS.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void load(String file, long maxAge) {
        // With a max age of 0, even the two-day-old file loads, as the stale-file check below
        // shows.
        send(intent("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    private void expand(String file) {
        // Uses screen 33's arrays; SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow
        // PLAYLIST_EXPANDED.
        send(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio501033_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio501033_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio501033_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio501033_track_types)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void loadsFreshFilesSavesAndRejectsStaleOrMissingOnes() throws Exception {
        Playlist saved = saveFile("fresh.json", System.currentTimeMillis());
        load("fresh.json", DAY);
        Intent loaded = next("PLAYLIST_LOADED");
        assertEquals("fresh.json", loaded.getStringExtra(X + "FILENAME"));
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("FRESH", status());

        // SAVE names only a target file, so copy.json receives the playlist loaded just before:
        // same id, three items.
        send(intent("SAVE").putExtra(X + "FILENAME", "copy.json"));
        assertEquals("copy.json", next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("SAVED", status());
        Playlist copy = read("copy.json");
        assertEquals(saved.id, copy.id);
        assertEquals(3, copy.size());
        assertEquals("tone_c.ogg", copy.getItem(2).uri);

        saveFile("old.json", System.currentTimeMillis() - 2 * DAY);
        // A file two days old against a one-day limit is reported as STALE.
        load("old.json", DAY);
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        load("old.json", 0L);
        next("PLAYLIST_LOADED");

        load("missing.json", DAY);
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void expandsThePodcastFeedAndSavesTheResult() throws Exception {
        startFeed();
        // Timestamp 1000 is long past, so the seed loads only with max age 0.
        Playlist seed = saveFile("seed.json", 1000L);
        load("seed.json", 0L);
        next("PLAYLIST_LOADED");

        expand("expanded.json");
        assertEquals(seed.id, next("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        next("PLAYLIST_SAVED");
        assertEquals("SAVED", status());

        Playlist p = read("expanded.json");
        // The expanded file keeps the seed's id and timestamp but holds the feed's items.
        assertEquals(seed.id, p.id);
        assertEquals(1000L, p.timestamp);
        // The No audio item has no enclosure and is dropped, which leaves two items.
        assertEquals(2, p.size());
        AudioItem first = p.getItem(0);
        assertEquals("http://localhost:8799/audio/tone_a.ogg", first.uri);
        assertEquals("Ep 1", first.title);
        // Tags are stripped from the escaped description, the year comes from pubDate and the
        // artist from itunes:author.
        assertEquals("First one", first.description);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, first.type);
        assertEquals("Tones podcast", first.album);
        assertEquals("Almevio Sound", first.artist);
        assertEquals("2024", first.year);
        assertEquals("Ep 2", p.getItem(1).title);
        // Ep 2 has no pubDate, so its year is empty.
        assertEquals("", p.getItem(1).year);
    }

    @Test
    public void aFailedOrCancelledExpansionReportsOnceAndKeepsTheFile() throws Exception {
        startFeed();
        Playlist seed = saveFile("seed.json", 1000L);
        load("seed.json", 0L);
        next("PLAYLIST_LOADED");

        // A 404 reply ends the expansion with ERROR_EXPANDING, and seed.json keeps its three
        // items.
        feedCode = 404;
        expand("seed.json");
        Intent error = next("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(seed.id, error.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(3, read("seed.json").size());

        feedCode = 200;
        requested = new CountDownLatch(1);
        expand("seed.json");
        // The latch confirms the feed request is in flight and held before CANCEL is sent.
        assertEquals(true, requested.await(10, TimeUnit.SECONDS));
        send(intent("CANCEL"));
        error = next("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(seed.id, error.getStringExtra(X + "PLAYLIST_ID"));

        // the cancel flag stays set: a queued expansion is reported once, as cancelled
        expand("seed.json");
        assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(X + "STATUS"));
        host.runFor(300);
        // taken equal to the list size means nothing arrived after the cancelled report, even
        // though the first request is still held on released.
        assertEquals(taken, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status());
        // seed.json still has its three items after both the failed and the cancelled expansions.
        assertEquals(3, read("seed.json").size());
    }
}
