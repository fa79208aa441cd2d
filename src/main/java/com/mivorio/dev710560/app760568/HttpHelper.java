/*
 * Opens an HTTP connection by hand so that redirects are counted and may cross between http and
 * https, rejects error statuses, and streams a response body into a file. A caller opens with
 * openConnection, may check the media type with hasUnacceptableContentType, and then hands the
 * open connection to downloadToFile, which reads, closes and disconnects it.
 */
package com.mivorio.dev710560.app760568;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HttpURLConnection helpers: request headers, redirects, the content-type check and a streamed
 * download with progress that the listener can stop.
 */
public final class HttpHelper {

    public interface ProgressListener {
        /**
         * bytes is the count read so far; true stops the download.
         */
        boolean onProgress(long bytes);

        /**
         * Called at most once per download, with the body length, and only when the server gives a
         * positive length.
         */
        void addTotalBytes(long bytes);
    }

    private HttpHelper() {
    }

    /**
     * Follows up to five redirects, also between http and https. Gives null for an address that
     * is not http or https, and throws for an error status.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // There are six passes at most: the first request plus five redirects. A sixth redirect
        // ends the loop and throws.
        for (int redirects = 0; redirects <= 5; redirects++) {
            URL address = new URL(url);
            if (!"http".equals(address.getProtocol()) && !"https".equals(address.getProtocol())) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Redirects are followed by this loop instead, because HttpURLConnection does not
            // follow a redirect that changes protocol.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request, so all headers must be set before it.
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                url = new URL(address, connection.getHeaderField("Location")).toString();
                connection.disconnect();
            } else if (status >= 400) {
                connection.disconnect();
                throw new FileNotFoundException("HTTP " + status + " for " + url);
            } else {
                return connection;
            }
        }
        throw new IOException("too many redirects: " + url);
    }

    /**
     * Compares the media type without its parameters, ignoring case.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: Audio/MPEG; charset=x becomes audio/mpeg and is compared with each listed type
        // in lower case; true means a listed type matched.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String mimeType : mimeTypes) {
            if (mediaType.equals(mimeType.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes to target + ".part" and renames it when complete. A stopped or failed download
     * leaves neither file.
     */
    public static void downloadToFile(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown, and then no total is reported.
        long length = connection.getContentLength();
        if (length > 0 && listener != null) {
            listener.addTotalBytes(length);
        }
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A true from the listener returns at once with complete still false, so the
                    // finally blocks close everything and delete the part file. The rename below
                    // is skipped, and any existing target stays as it was.
                    if (listener != null && listener.onProgress(total)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            // The connection is always disconnected here, so callers must not use it again.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        // The old target is removed first because renameTo may fail over an existing file.
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + target);
        }
    }
}
