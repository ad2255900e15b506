/*
 * Runs a playlist screen in Robolectric with its services built and driven by hand. setUp starts a
 * local HTTP server and points the HTTP proxy at it. It then registers AudioService and
 * AudioCacheService for binding, so the screen binds to the same instances that settle starts.
 * settle and waitFor hand every started intent to its service until none are left, while the
 * volatile fields decide what the server answers. launch must run before the row, player and asset
 * helpers, since they read the views and playlist it loads; tearDown opens the download gate and
 * stops the server.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A playlist screen's jobs as a user meets them: the screen is launched, its services run as the
 * system would run them (AudioService, AudioCacheService and its workers, the PlaylistManager),
 * controls are pressed and the screen is read. The remote addresses in the screen's arrays are
 * served by a local server reached through the HTTP proxy setting. Each subclass runs on the
 * screens its parameters name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public abstract class ScreenHarness {
    /**
     * Package prefix used to build class names, preference file names and intent extra keys.
     */
    static final String PREFIX = "com.mivorio.dev674155.app695224.";
    /**
     * Served as the remote playlist: one 90-second entry whose path is relative to the playlist's
     * own address.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:90,Mivorio - Dusk tone\ndusk_tone.wav\n";
    /**
     * Body of the remote track; only its length of 4000 bytes is ever checked.
     */
    static final byte[] TONE = new byte[4000];

    /**
     * Set by the runner to one of the names returned by a subclass's screens method.
     */
    @ParameterizedRobolectricTestRunner.Parameter
    public String screen;
    Class<? extends Activity> screenClass;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first use, so binds, starts and player()
     * all reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> unhandledStarts = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private HttpServer server;
    /**
     * The status codes and pages the server answers with; they are volatile because the server's
     * threads read them while a test changes them.
     */
    volatile int playlistStatus = 200;
    volatile int statusPageStatus = 200;
    volatile String statusPage = "<html><body>12,1,40,100,9,128,Evening news</body></html>";
    final AtomicInteger statusPageHits = new AtomicInteger();
    volatile String m3u = M3U;
    /**
     * A count of zero lets the track download at once, and a test sets a latch of one to hold the
     * download halfway.
     */
    volatile CountDownLatch downloadGate = new CountDownLatch(0);
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Start ids passed to startCommand, counting up from 1.
     */
    private int startId;

    /** The screens Audio217NNN of the numbers given, as parameters of a subclass. */
    static List<String> screens(String numbers) {
        List<String> screens = new ArrayList<>();
        // For example, "088 094" gives Audio217088 and Audio217094; a double space would add a
        // bare "Audio217".
        for (String number : numbers.split(" ")) {
            screens.add("Audio217" + number);
        }
        return screens;
    }

    @Before
    public void setUp() throws Exception {
        // The parameter must name an Activity subclass in the app's package, or every test fails
        // here.
        screenClass = Class.forName(PREFIX + screen).asSubclass(Activity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/more_tones.m3u", exchange -> answer(exchange, playlistStatus, m3u));
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            answer(exchange, statusPageStatus, statusPage);
        });
        // The remote track: half of it at once, the rest when the test opens the gate.
        server.createContext("/night_tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared first, so the client sees an unfinished body until the
            // gate opens.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, TONE.length / 2);
                out.flush();
                // The wait gives up after 10 seconds, and the second half is then written anyway.
                downloadGate.await(10, TimeUnit.SECONDS);
                out.write(TONE, TONE.length / 2, TONE.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Every plain HTTP request goes through this server, so the screen's remote addresses
        // reach the contexts above by their path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // The screen binds the player and the cache; both are the services that also get its
        // started intents.
        bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Opens the gate so that a handler still waiting can finish before the server stops.
        downloadGate.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        // A non-200 answer declares length -1, meaning no body, so a failing request gets only its
        // status code.
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status == 200) {
                out.write(body);
            }
        }
    }

    /**
     * The bind intent is recorded so settle can skip it, and the service's binder is returned to
     * any bindService for this intent.
     */
    private void bind(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> service = services.get(className);
        // The service is built and created only once; an unknown class name fails the test.
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    AudioService player() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    /**
     * Hands each intent the screen and the services started to its service, and lets the
     * IntentServices' workers finish, until nothing is left to run. SetRingtoneService's intents
     * are kept for the test to read.
     */
    void settle() {
        Intent intent;
        do {
            // The main looper is idled first so posted work can start services before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                // In a do-while, continue goes to the loop test with intent still non-null, so the
                // loop keeps draining.
                if (isBind(intent)) {
                    continue;
                }
                if (name.equals(SetRingtoneService.class.getName())) {
                    unhandledStarts.add(intent);
                    continue;
                }
                ServiceController<? extends Service> service = service(name);
                // Each start gets the next id: 1, 2, 3 and so on.
                service.withIntent(intent).startCommand(0, ++startId);
                // The IntentService worker's queue runs only when the download gate is open; while
                // it is closed, the queued intents wait for a later settle.
                if (service.get() instanceof IntentService && downloadGate.getCount() == 0) {
                    // The worker looper is read from IntentService's own mServiceLooper field.
                    Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
        } while (intent != null);
    }

    /** Robolectric lists bindService's intents with the started ones; a bind starts nothing. */
    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and the started services until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 10 seconds, and every round settles before the condition is
        // tested.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep lets the server and download threads move on between rounds.
            Thread.sleep(10);
        }
    }

    void launch() throws Exception {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        // The list having rows means the playlist has loaded and the player holds it.
        waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0);
        // Every track the list holds can be played: assets by their descriptor, the rest by URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist playlist = player().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            DataSource source = playlist.getItem(i).isAsset() ? asset(i) : DataSource.toDataSource(playlist.getUri(i));
            // Every track gets a 90000 ms duration, which shows as 1:30, and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
    }

    /** The data source under which the player and the retriever see the asset of the given row. */
    DataSource asset(int position) throws Exception {
        Playlist playlist = player().getPlaylist();
        // The asset file's start offset names the source, matching the transform that launch sets.
        return DataSource.toDataSource("asset@"
                + app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(position)).getStartOffset());
    }

    /** Gives the row's asset the tags title, artist, album and year, as many as are given. */
    void tags(int position, String... values) throws Exception {
        // Values map to the keys in order, so two values set only the title and the artist; more
        // than four would run past the key array.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < values.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(asset(position), keys[i], values[i]);
        }
    }

    /** Makes the row's asset one whose tags cannot be read. */
    void unreadable(int position) throws Exception {
        ShadowMediaMetadataRetriever.addException(asset(position), new IllegalArgumentException());
    }

    /** Points the row's track at an asset the app does not hold. */
    void missingAsset(int position) {
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position)).uri = "missing_tone.wav";
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView recycler = recycler();
        // Lays the list out at 400 by 4000 pixels so every row gets a view holder; a row with no
        // view holder would make this line fail with a null pointer.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu as a long press does, and gives the dialog that lists it. */
    private AlertDialog contextMenu(int position) {
        // The cast expects the opened context menu to be the latest dialog shown.
        activity.openContextMenu(row(position));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    List<String> contextMenuTitles(int position) {
        ListView list = contextMenu(position).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    void choose(int position, int titleRes) {
        ListView list = contextMenu(position).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches an item by its displayed title, and the first equal title is clicked.
            if (list.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        // Lists the titles that were present in the failure message, which opens the menu once
        // more.
        throw new AssertionError("no item " + app.getString(titleRes) + " in " + contextMenuTitles(position));
    }

    void askTrackInfo(int position) {
        choose(position, R.string.audio_context_menu_track_info);
    }

    /** Asks for the row's track info and waits for its dialog. */
    Dialog trackInfo(int position) throws InterruptedException {
        askTrackInfo(position);
        // The latest dialog counts only once it is showing and holds the info layout, so a wait
        // dialog shown first is passed over.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Whether any dialog shown so far was a track info. */
    static boolean trackInfoShown() {
        // Checks every dialog shown so far in the test, not only the latest one.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.title_text) != null);
    }

    static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden view reads as empty, the same as in rowText.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }
}
