/*
 * Downloads a URL into a local file, following up to five redirects by hand and rejecting non-2xx
 * replies and listed content types. The body is streamed into a ".part" file next to the
 * destination. The listener learns the total size, gets progress each time a byte threshold is
 * crossed and can stop the transfer. The ".part" file replaces the destination only after a full
 * read, and it is deleted whenever the fetch does not complete.
 */
package com.almevio.txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP(S) into a local file, reporting progress to a listener that can stop
 * it. The data goes to a ".part" file first, which is renamed to the destination at the end.
 */
final class FileFetcher {

    /**
     * getUpdateThreshold is asked again after every buffer read, so it may change during a
     * download.
     */
    interface DownloadListener {
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * At most five redirects are followed. Timeouts are in milliseconds: 15 s to connect and 30 s
     * between reads.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private FileFetcher() {
    }

    static void fetch(String fromUri, File destination, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        // Example: destination "/x/a.mp3" is written as "/x/a.mp3.part" first.
        File partFile = new File(destination.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // A redirect without a Location header reaches this check as a 3xx and is reported as
            // an error.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + nonNull(connection.getResponseMessage()) + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, case-insensitively. Example: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mediaType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unexpected content type " + mediaType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = connection.getContentLength();
            if (listener != null) {
                // getContentLength returns -1 when the length is unknown, so the listener gets 0
                // in that case.
                listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            }
            File parent = partFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: with a threshold of 65536 and 16 KiB reads, progress is reported
                    // about every fourth read. A stop leaves complete false, so the finally block
                    // removes the partial file.
                    if (listener != null && progressBytes - reportedBytes >= listener.getUpdateThreshold()) {
                        reportedBytes = progressBytes;
                        if (listener.onProgress(progressBytes)) {
                            // stopped by the listener: no file, no error
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The old destination is deleted first, since renameTo may fail when the target
            // already exists.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace " + destination);
            }
            if (!partFile.renameTo(destination)) {
                throw new IOException("Unable to write " + destination);
            }
            complete = true;
        } finally {
            connection.disconnect();
            // Runs on every exception and on a listener stop, so no partial file is left behind.
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /** Connects, following redirects (also between http and https) for at most MAX_REDIRECTS hops. */
    private static HttpURLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int hops = 0; ; hops++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are handled in the loop because HttpURLConnection does not follow them
            // between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                // Example: hops 0 to 4 follow five redirects; a sixth redirect at hops 5 throws.
                if (hops >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + fromUri);
                }
                // A relative Location is resolved against the URL that returned it.
                url = new URL(url, location);
                continue;
            }
            return connection;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
