/*
 * Tests three background tasks that report through callbacks into one shared results list.
 * MetadataTask fetches a stream's status page from a local HTTP server and reports ShoutcastInfo
 * or an error. AssetTrackInfoTask and RemoteInfoTask read tags through MediaMetadataRetriever,
 * whose answers are preset on Robolectric's shadow per data source. Every test executes a task and
 * then calls finish, so the callbacks have run before results are checked.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test that calls serve makes its own server; stopServer still runs when an assertion
     * fails, so the port is released.
     */
    private HttpServer server;
    /**
     * Log shared by all callbacks, in call order. onError adds two entries (url, then code) and
     * the other callbacks add one each, so the size tells which callbacks ran.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given answer at /7.html and returns a stream url on that server. */
    private String serve(final int status, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private MetadataTask metadataTask() {
        return new MetadataTask(new MetadataTask.TrackCallback() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url);
                results.add(code);
            }
        });
    }

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /** Waits for the started task, then runs its onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground finishes, or throws TimeoutException after 10 seconds.
        // onPostExecute is posted to the main looper, which Robolectric does not run by itself, so
        // idle delivers the callback.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheFigures() throws Exception {
        // The fields map in order to current 12, online 1, peak 40, max 100, unique 9 and bitrate
        // 128. The title field itself contains a comma and &amp;, so everything after the sixth
        // comma must be kept and unescaped.
        String url = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, live &amp; loud</body></html>");
        finish(metadataTask().execute(url));

        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live & loud", info.getSongTitle());
    }

    @Test
    public void errorAnswerGivesItsStatusAndNoInfo() throws Exception {
        String url = serve(404, "Not found");
        finish(metadataTask().execute(url));

        // Three entries: url and 404 from onError, then a null from onShoutcastInfo, because only
        // that callback adds a single value.
        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        assertEquals(404, results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void pageThatIsNotAStatusPageIsBadHtml() throws Exception {
        // A 200 page without the numeric fields is reported as error code -1 with the url,
        // followed by a null info.
        String url = serve(200, "<html><body>Welcome to our radio</body></html>");
        finish(metadataTask().execute(url));

        assertEquals(url, results.get(0));
        assertEquals(-1, results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // A tiny valid WAV file: 8 kHz, 8-bit mono, 8 samples of silence.
        File wav = folder.newFile("a.wav");
        // 52 bytes are a 44-byte header plus 8 data bytes, and the RIFF size is 52 - 8 = 44. The
        // format chunk is 16 bytes with PCM format 1, one channel, 8000 Hz and byte rate 8000
        // (8000 × 1 channel × 1 byte). Block align is 1 and the sample size is 8 bits. A value of
        // 128 is the midpoint of unsigned 8-bit samples.
        ByteBuffer bytes = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes()).putInt(44).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8);
        for (int i = 0; i < 8; i++) {
            bytes.put((byte) 128);
        }
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(bytes.array());
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY), 0, wav.length());
        // The shadow looks metadata up by data source, so this key must match the one built from
        // the same descriptor, offset 0 and file length. Album is never added, so it reads back as
        // null.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, wav.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetTrackInfoTask(listener).execute(descriptor));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void unreadableUrlGivesNoTags() throws Exception {
        String url = "http://127.0.0.1:9/missing.mp3";
        // The preset exception makes setDataSource fail for this url with empty headers, so
        // nothing is fetched from port 9. The task reports a single null to the listener instead
        // of throwing.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("setDataSource failed"));

        finish(new RemoteInfoTask(listener).execute(url));

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
