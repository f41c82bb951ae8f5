/*
 * Checks how live-stream status lines and file tags reach the app's callbacks, using the local
 * media server and Robolectric. Each test starts a task that reports through `callback` into the
 * shared `calls` list, then waits on `host` until results arrive and compares them. Live tests
 * keep `server` and any opened listener connections in fields so that `tearDown` closes them even
 * when an assertion fails.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final ServiceHost host = new ServiceHost();
    private final List<Object> calls = new ArrayList<>();
    /**
     * Open /live connections that the server counts as listeners; disconnecting them makes the
     * server's writes fail, so its counts drop.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private MediaServer server;

    /**
     * Puts metadata objects and "url code" strings into one list, so a test can assert the order
     * of success and error reports.
     */
    private final StreamMetadataFetcher.ItemCallback callback = new StreamMetadataFetcher.ItemCallback() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }
    };

    @After
    public void tearDown() {
        for (HttpURLConnection connection : listeners) {
            connection.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Runs a live-stream task on the url until its callbacks are done; returns the calls. */
    private List<Object> metadata(String url) {
        new StreamMetadataTask(callback).execute(url);
        // The wait ends once `calls` holds at least one report.
        host.runUntil(() -> !calls.isEmpty(), 15000);
        return calls;
    }

    @Test
    public void statusOfLiveStreamCountsItsListeners() throws Exception {
        server = MediaServer.start(0);
        String base = "http://localhost:" + server.port();
        for (int i = 0; i < 2; i++) {
            HttpURLConnection listener = (HttpURLConnection) new URL(base + "/live").openConnection();
            listeners.add(listener);
            // Reading one byte proves the server has counted this listener, because the count is
            // raised before the response starts.
            listener.getInputStream().read();
        }
        // The stream address's path and query are dropped for /7.html.
        List<Object> result = metadata(base + "/live?sid=1");
        assertEquals(1, result.size());
        StreamMetadata md = (StreamMetadata) result.get(0);
        // Two connections from one address give 2 current listeners, a peak of 2 and 1 unique
        // listener; 32 is the server's maximum.
        assertEquals(Arrays.asList(2, 1, 2, 32, 1, 22, "Tone A"), Arrays.asList(md.currentListeners, md.status,
                md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate, md.getName()));
    }

    @Test
    public void parseKeepsCommasInTitleAndRejectsOtherLines() {
        // Markup is stripped and `&amp;` is decoded, and every comma after the sixth field stays
        // in the title.
        StreamMetadata md = StreamMetadataFetcher.parse("<HTML><meta x><BODY> 12,1,40,100,9,128,Artist - Song, Live &amp; <b>Loud</b></body></html>");
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128, "Artist - Song, Live & Loud"), Arrays.asList(md.currentListeners,
                md.status, md.peakListeners, md.maxListeners, md.uniqueListeners, md.bitrate, md.getName()));
        // A trailing comma with an empty title still parses.
        assertEquals(3, StreamMetadataFetcher.parse("3,0,4,5,6,7,").currentListeners);
        // Six fields with no title field, or a field that is not a number, give null.
        assertNull(StreamMetadataFetcher.parse("<html><body>12,1,40,100,9,128</body></html>"));
        assertNull(StreamMetadataFetcher.parse("<html><body>12,1,40,many,9,128,Song</body></html>"));
    }

    @Test
    public void failureGivesEmptyMetadataThenErrorCode() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        server = MediaServer.start(0);
        String down = "http://localhost:" + server.port() + "/live";
        // With the server stopped, its port refuses connections, which is the -1 case.
        server.stop();
        server = null;
        // This page answers 200 but has no status line, which gives -3; an empty address and an
        // rtsp address both give -2.
        String notStatus = "http://localhost:" + page.getAddress().getPort() + "/stream";
        try {
            for (Object[] c : new Object[][] {{down, -1}, {notStatus, -3}, {"", -2}, {"rtsp://localhost/live", -2}}) {
                // Each case starts from an empty list, so that only its own reports are compared.
                calls.clear();
                assertEquals(Arrays.asList(StreamMetadata.empty(), c[0] + " " + c[1]), metadata((String) c[0]));
            }
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void fileTasksReadTagsOrGiveNull() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_c.ogg");
        new AssetInfoTask(info -> calls.add(Arrays.asList(info.title, info.artist, info.album, info.year))).execute(fd);
        new StreamInfoTask(info -> calls.add(info.title)).execute("http://localhost:" + ServiceHost.MEDIA_PORT + "/audio/tone_b.ogg");
        String missing = "http://localhost:" + ServiceHost.MEDIA_PORT + "/audio/missing.ogg";
        // A device's retriever throws for an address that holds no media.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new StreamInfoTask(info -> calls.add(info)).execute(missing);
        // Three reports are awaited: tags from the bundled asset, the served tone's title, and
        // null for the missing file.
        host.runUntil(() -> calls.size() == 3, 15000);
        assertEquals(Arrays.asList(Arrays.asList("Tone C", "Almevio Sound", "Tones", "2025"), "Tone B", null), calls);
    }
}
