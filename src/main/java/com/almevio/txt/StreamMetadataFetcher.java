package com.almevio.txt;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its Shoutcast v1 server's status page, 7.html, whose body
 * is one line: current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
final class StreamMetadataFetcher {

    /** Results of {@link StreamMetadataTask}, delivered on the main thread. */
    interface ItemCallback {

        /** Called once per fetch: with the status read, or with {@link StreamMetadata#empty()}. */
        void onMetadata(StreamMetadata metadata);

        /**
         * Called after onMetadata when the fetch failed: -1 the page could not be read, -2 no
         * usable address, -3 the reply is not a status line.
         */
        void onError(String url, int errorCode);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private StreamMetadataFetcher() {
    }

    /**
     * Fetches scheme://host[:port]/7.html of the stream's server, the path and query of the stream
     * address dropped, and parses it.
     *
     * @return the status, or null when the reply is not a status line
     * @throws MalformedURLException for an address that is not http or https
     * @throws IOException when the page cannot be read or the server answers other than 200
     */
    static StreamMetadata fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        String scheme = stream.getProtocol();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new MalformedURLException("not an http address: " + streamUrl);
        }
        URL statusPage = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + statusPage);
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            InputStream in = connection.getInputStream();
            for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
            }
            return parse(new String(buffer, 0, length, "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Parses a 7.html reply; null when it is not a status line of seven parts. */
    static StreamMetadata parse(String reply) {
        Matcher body = BODY.matcher(reply);
        String line = (body.find() ? body.group(1) : reply).replaceAll("<[^>]*>", "").trim();
        // At most 7 parts, so that commas in the title stay in the title.
        String[] parts = line.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String name = Html.fromHtml(parts[6].trim()).toString();
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], name);
    }
}
