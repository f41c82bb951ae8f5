package com.almevio.txt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in media server. It stands in for the web and Shoutcast v1 servers that the app's remote
 * and live entries point at, serving the app's sample media from src/main/assets on localhost,
 * port = system property {@code media.port} (default 8799):
 * <ul>
 * <li>{@code /audio/<name>}: the bundled file of that name, audio/ogg;</li>
 * <li>{@code /feed.xml}: an RSS 2.0 podcast feed listing the three tones as enclosures;</li>
 * <li>{@code /live}: a live stream, {@value #LIVE_ASSET} looped at its nominal bitrate until the
 * client leaves;</li>
 * <li>{@code /7.html}: the Shoutcast v1 status line computed from the current /live connections:
 * current listeners, status, peak, max, unique listeners (by address), bitrate (kbps), title.</li>
 * </ul>
 * Tests use {@link #start(int)}, {@link #port()} and {@link #stop()}; {@link #main} runs it on its own, from the
 * repository root.
 */
public final class MediaServer {

    public static final int DEFAULT_PORT = 8799;
    static final String LIVE_ASSET = "tone_a.ogg";
    static final int MAX_LISTENERS = 32;
    private static final File ASSETS = new File("src/main/assets");
    private static final String[] TONES = {"tone_a.ogg", "tone_b.ogg", "tone_c.ogg"};
    private static final int CHUNKS_PER_SECOND = 4;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    private MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/audio/", this::audio);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
        // A thread per exchange: /live holds its thread as long as its listener stays.
        server.setExecutor(executor);
    }

    /** The port setting: system property media.port, default 8799. */
    public static int portSetting() {
        return Integer.getInteger("media.port", DEFAULT_PORT);
    }

    /** Starts a server on localhost at this port (0: any free port, see {@link #port()}). */
    public static MediaServer start(int port) throws IOException {
        MediaServer mediaServer = new MediaServer(port);
        mediaServer.server.start();
        return mediaServer;
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops it, ending every connection. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        MediaServer mediaServer = start(portSetting());
        System.out.println("Media server on http://localhost:" + mediaServer.port() + "/ (live: /live, status: /7.html, feed: /feed.xml)");
    }

    private void audio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(ASSETS, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/ogg", Files.readAllBytes(file.toPath()));
    }

    private void feed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + server.getAddress().getPort();
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n<title>Almevio Tones</title>\n<link>http://").append(host).append("/</link>\n")
                .append("<description>Three short test tones.</description>\n")
                .append("<itunes:author>Almevio Sound</itunes:author>\n");
        for (int i = 0; i < TONES.length; i++) {
            byte[] tags = Files.readAllBytes(new File(ASSETS, TONES[i]).toPath());
            String title = comment(tags, "TITLE");
            xml.append("<item>\n<title>").append(escape(title)).append("</title>\n")
                    .append("<description>").append(escape(title)).append(", a plain tone.</description>\n")
                    .append("<pubDate>").append(ZonedDateTime.of(Integer.parseInt(comment(tags, "DATE")), 1, i + 1, 12, 0, 0, 0,
                            ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)).append("</pubDate>\n")
                    .append("<enclosure url=\"http://").append(host).append("/audio/").append(TONES[i])
                    .append("\" length=\"").append(tags.length).append("\" type=\"audio/ogg\"/>\n</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void live(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(ASSETS, LIVE_ASSET).toPath());
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate(audio) * 1000 / 8 / CHUNKS_PER_SECOND);
            // Until the client leaves, a write fails, or stop() interrupts the pause.
            for (int offset = 0, length; ; offset = (offset + length) % audio.length) {
                length = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has left
        } finally {
            synchronized (this) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(ASSETS, LIVE_ASSET).toPath());
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate(audio) + ","
                    + escape(comment(audio, "TITLE"));
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Nominal bitrate in kbps, from the Vorbis identification header. */
    private static int bitrate(byte[] ogg) {
        int at = indexOf(ogg, "\u0001vorbis");
        // after the packet type and "vorbis": version (4 bytes), channels (1), rate (4), maximum (4), nominal
        return at < 0 ? 0 : le32(ogg, at + 7 + 4 + 1 + 4 + 4) / 1000;
    }

    /** The value of a Vorbis comment (KEY=value) of the file, or "". */
    private static String comment(byte[] ogg, String key) {
        int at = indexOf(ogg, "\u0003vorbis");
        if (at < 0) {
            return "";
        }
        at += 7;
        at += 4 + le32(ogg, at);
        int count = le32(ogg, at);
        at += 4;
        for (int i = 0; i < count; i++) {
            int length = le32(ogg, at);
            String entry = new String(ogg, at + 4, length, StandardCharsets.UTF_8);
            at += 4 + length;
            if (entry.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                return entry.substring(key.length() + 1);
            }
        }
        return "";
    }

    private static int indexOf(byte[] data, String marker) {
        byte[] bytes = marker.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i + bytes.length <= data.length; i++) {
            for (int j = 0; j < bytes.length; j++) {
                if (data[i + j] != bytes[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int le32(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
