/*
 * Fetches a Shoutcast server's status page for a stream URL on a background thread, parses its
 * seven fields into a ShoutcastInfo and reports the result through the callback. doInBackground
 * records the URL. On any failure it leaves a code in the error field; parse sets -1 or -3 itself.
 * onPostExecute reads both fields to call onError, then delivers the info or null. Each task
 * handles one URL.
 */
package com.mivorio.dev674155.app695224;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's Shoutcast server, the page "/7.html" at the stream's
 * host and port. Its body is one line of seven comma-separated fields:
 * current listeners, stream status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate, song title (the title may itself hold commas).
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the outcome on the main thread. On a failure onError comes first, then
     * onShoutcastInfo(null).
     */
    interface TrackCallback {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * url is the stream url given to execute. code is -1 for a page that is not a status page,
         * -3 for a status page whose figures are not numbers (both: bad html, so callers keep
         * the url in lastBadHtml and do not ask again), -2 when the server could not be reached
         * or read, or the HTTP status of an error answer.
         */
        default void onError(String url, int code) {
        }
    }

    private final TrackCallback callback;
    private String url;
    /**
     * Stays 0 on success; it is set only on the failure paths, to the HTTP status or to one of the
     * negative codes.
     */
    private int error;

    MetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // An absolute path resolves against the stream URL, so the scheme, host and port are
            // kept while the path and query are replaced.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast server answers other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Sends the request; any status other than 200, such as 404, is passed on as the error
            // code.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                error = status;
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            // Covers a malformed URL, a refused connection and a failed read alike.
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo parse(String html) {
        // Example: "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>" gives seven
        // fields, the last being "Band - Song, Live"; 6 is the length of "<body>".
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        String[] fields = start >= 0 && end > start
                ? html.substring(start + 6, end).split(",", 7) : new String[0];
        // A missing body tag, or a closing tag before the opening one, yields no fields and lands
        // here too.
        if (fields.length < 7) {
            error = -1;
            return null;
        }
        try {
            // The six counts are trimmed before parsing, and a non-number such as "n/a" throws;
            // Html.fromHtml turns entities such as &amp; in the title into plain text.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // error is read here, after the background step has set it; when there is a result, no
        // error is reported.
        if (info == null) {
            callback.onError(url, error);
        }
        callback.onShoutcastInfo(info);
    }
}
