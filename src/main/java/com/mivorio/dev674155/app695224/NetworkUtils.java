/*
 * Opens configured HTTP connections, screens out a response by its media type, and copies a body
 * into a file block by block, asking the callback after each block whether to go on. A caller
 * opens with openConnection, may check hasUnacceptableContentType, then calls downloadToFile,
 * which always closes the stream and disconnects.
 */
package com.mivorio.dev674155.app695224;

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
 * HTTP helpers for FileDownloader.
 */
public final class NetworkUtils {

    /**
     * Told of each block read: addBytesRead with its size, then onProgress with it; onProgress
     * returns true to stop the download.
     */
    public interface ProgressCallback {
        void addBytesRead(long bytes);

        boolean onProgress(long progressBytes);
    }

    private NetworkUtils() {}

    /**
     * Opens an HTTP connection asking for the given media type (none when null) and, when given, the
     * user agent. Timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        // Nothing is sent yet; the request goes out when the response is first read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For HttpURLConnection a value of 0 means no timeout.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of the given
     * types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        // A response without a Content-Type is accepted.
        if (type == null)
            return false;
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html", so entries in the collection
        // must be lower case and carry no parameters.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        return unacceptable.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to the file. An error response throws (as HttpURLConnection does for
     * it); a failed or stopped download leaves no partial file, which would pass for a complete one.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        // Runs before the file is opened, so an error status creates no new file.
        InputStream in = connection.getInputStream();
        boolean done = false;
        try {
            // Replaces any existing file, writing from its start.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    callback.addBytesRead(n);
                    // Stopping returns through both finally blocks with done still false, so the
                    // file is removed.
                    if (callback.onProgress(n))
                        return;
                }
                // Set only when the stream has reached its end.
                done = true;
            } finally {
                out.close();
                if (!done)
                    file.delete();
            }
        } finally {
            // Closes the input and disconnects whatever happened above, including a failure to
            // open the file.
            in.close();
            connection.disconnect();
        }
    }
}
