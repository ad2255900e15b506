package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * A playlist screen's jobs as a user meets them: the screen is launched, its services run as the
 * system would run them (AudioService, AudioCacheService and its workers, the PlaylistManager),
 * controls are pressed and the screen is read. The remote addresses in the screen's arrays are
 * served by a local server reached through the HTTP proxy setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Screen088Test {
    private static final String PREFIX = "com.mivorio.dev674155.app695224.";
    private static final String M3U = "#EXTM3U\n#EXTINF:90,Mivorio - Dusk tone\ndusk_tone.wav\n";
    private static final byte[] TONE = new byte[4000];

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio217088"}, {"Audio217094"}, {"Audio217095"}, {"Audio217103"}, {"Audio217104"}, {"Audio217108"},
                {"Audio217115"}, {"Audio217116"}, {"Audio217117"}, {"Audio217118"}, {"Audio217122"},
                {"Audio217123"}, {"Audio217124"}, {"Audio217126"}, {"Audio217128"}, {"Audio217129"},
                {"Audio217130"}, {"Audio217131"}, {"Audio217133"},
                {"Audio217109"}, {"Audio217110"}, {"Audio217111"}, {"Audio217112"}, {"Audio217114"}});
    }

    /** Screens that read an asset's tags for its track info; the others show the playlist entry. */
    private static final List<String> READS_TAGS = Arrays.asList("Audio217094", "Audio217095", "Audio217104", "Audio217108",
            "Audio217109", "Audio217114");
    /** Screens whose track info for an asset has its own form, tested in their own tests. */
    private static final List<String> OWN_ASSET_INFO = Arrays.asList("Audio217094", "Audio217108");

    /** Screens whose track info of an asset shows the file's own tags in place of the item's title. */
    private static final List<String> TAGS_FROM_FILE = Arrays.asList("Audio217130", "Audio217133");
    /** Screens that only close the wait dialog when an asset cannot be opened. */
    private static final List<String> NO_INFO_WITHOUT_ASSET = Arrays.asList("Audio217130", "Audio217131", "Audio217133");
    /** Screens that remember a stream whose status page failed and do not ask it again. */
    private static final List<String> REMEMBER_BAD_STREAM = Arrays.asList("Audio217094", "Audio217122", "Audio217130", "Audio217131",
            "Audio217112");

    private final String screen;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> unhandledStarts = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private HttpServer server;
    private volatile int playlistStatus = 200;
    private volatile int statusPageStatus = 200;
    private volatile String statusPage = "<html><body>12,1,40,100,9,128,Evening news</body></html>";
    private final AtomicInteger statusPageHits = new AtomicInteger();
    private volatile String m3u = M3U;
    private volatile CountDownLatch downloadGate = new CountDownLatch(0);
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int startId;

    @SuppressWarnings("unchecked")
    public Screen088Test(String screen) throws ClassNotFoundException {
        this.screen = screen;
        this.screenClass = (Class<? extends Activity>) Class.forName(PREFIX + screen);
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/more_tones.m3u", exchange -> {
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(playlistStatus, playlistStatus == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (playlistStatus == 200) {
                    out.write(body);
                }
            }
        });
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(statusPageStatus, statusPageStatus == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (statusPageStatus == 200) {
                    out.write(body);
                }
            }
        });
        // The remote track: half of it at once, the rest when the test opens the gate.
        server.createContext("/night_tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, TONE.length / 2);
                out.flush();
                downloadGate.await(10, TimeUnit.SECONDS);
                out.write(TONE, TONE.length / 2, TONE.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // The screen binds the player and the cache; both are the services that also get its
        // started intents.
        bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        downloadGate.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void bind(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> service = services.get(className);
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

    private AudioService player() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    /**
     * Hands each intent the screen and the services started to its service, and lets the
     * IntentServices' workers finish, until nothing is left to run. SetRingtoneService's intents
     * are kept for the test to read.
     */
    private void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (isBind(intent)) {
                    continue;
                }
                if (name.equals(SetRingtoneService.class.getName())) {
                    unhandledStarts.add(intent);
                    continue;
                }
                ServiceController<? extends Service> service = service(name);
                service.withIntent(intent).startCommand(0, ++startId);
                if (service.get() instanceof IntentService && downloadGate.getCount() == 0) {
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
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0);
        // Every track the list holds can be played: assets by their descriptor, the rest by URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist playlist = player().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            String source = item.uri;
            if (item.isAsset()) {
                source = "asset@" + app.getAssets().openFd(playlist.folder + "/" + item.uri).getStartOffset();
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        TextView text = (TextView) row(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Opens the row's context menu as a long press does, and gives the dialog that lists it. */
    private AlertDialog contextMenu(int position) {
        activity.openContextMenu(row(position));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> contextMenuTitles(int position) {
        ListView list = contextMenu(position).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void choose(int position, int titleRes) {
        ListView list = contextMenu(position).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(titleRes) + " in " + contextMenuTitles(position));
    }

    private String marker(int position) {
        View marker = row(position).findViewById(R.id.row_marker);
        return marker.getVisibility() == View.VISIBLE ? marker.getContentDescription().toString() : "";
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences(PREFIX + "AudioActivity", 0);
    }

    /** The options menu as the screen fills and checks it. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void clickMenuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private Dialog trackInfoDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsTheTracksOfItsArraysWithTheRemotePlaylistExpanded() throws Exception {
        launch();
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Morning tone", rowText(0, R.id.row_title));
        assertEquals("A short tone at 440 Hz", rowText(0, R.id.row_description));
        assertEquals("Mivorio radio", rowText(2, R.id.row_title));
        assertEquals("Night tone", rowText(3, R.id.row_title));
        assertEquals("Dusk tone", rowText(4, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                PREFIX + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void playPauseAndTheTitleLineFollowTheService() throws Exception {
        launch();
        row(0).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Morning tone", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(app.getString(R.string.row_playing), marker(0));

        press(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(app.getString(R.string.row_paused), marker(0));

        press(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextPreviousAndStopMoveThePlayer() throws Exception {
        launch();
        row(0).performClick();
        settle();
        press(R.id.next);
        assertEquals("Evening tone", text(R.id.track_title));
        assertEquals(app.getString(R.string.row_playing), marker(1));
        assertEquals("", marker(0));
        press(R.id.prev);
        assertEquals("Morning tone", text(R.id.track_title));

        clickMenuItem(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        assertEquals(app.getString(R.string.row_current), marker(0));
    }

    @Test
    public void seekBarSeeksAndFollowsThePosition() throws Exception {
        launch();
        row(0).performClick();
        settle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        // The player runs on from where it was sought to.
        assertEquals(30, player().getPosition() / 1000);
        assertEquals(30, seekBar.getProgress() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launch();
        clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptInPreferences() throws Exception {
        launch();
        press(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // A new screen takes the kept modes.
        controller.pause().stop().destroy();
        player().setPlaylist(null);
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assumeFalse(TAGS_FROM_FILE.contains(screen));
        assumeFalse(OWN_ASSET_INFO.contains(screen));
        launch();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        // 118 takes the title from the file's tags alone, and these tone files have none.
        assertEquals(screen.equals("Audio217118") ? app.getString(R.string.track_has_no_title) : "Morning tone",
                shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersFigures() throws Exception {
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        String lines = System.getProperty("line.separator");
        assertEquals("Mivorio radio" + lines + lines + "Evening news", shown(info, R.id.title_text));
        assertEquals(String.join(lines, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
    }

    @Test
    public void soundItemsAreSwitchedOffInThisApp() throws Exception {
        launch();
        List<String> items = contextMenuTitles(0);
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_track_info)));
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_share)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_notification_sound)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }

    /** The sound items stay off (soundItemsAreSwitchedOffInThisApp); this is the flow they guard. */
    @Test
    public void setAsNotificationSoundAsksForBothPermissions() throws Exception {
        launch();
        for (Field field : screenClass.getDeclaredFields()) {
            if (field.getType() == boolean.class && field.getName().matches("(?i).*(ringtone|notification|alarm).*")) {
                field.setAccessible(true);
                field.set(activity, true);
            }
        }
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shown(confirm, android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();

        Intent set = unhandledStarts.get(0);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Morning tone", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(player().getPlaylist().folder, set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));

        // Granted once, a live stream is refused at once.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        launch();
        row(0).performClick();
        settle();
        clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone", sharedText());

        choose(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Dusk tone (Mivorio) http://media.mivorio.example/dusk_tone.wav", sharedText());
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        launch();
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        m3u = M3U + "#EXTINF:-1,Mivorio - Night radio\nhttp://radio.mivorio.example:8000/night\n";
        clickMenuItem(R.id.refresh);
        assertEquals(6, recycler().getAdapter().getItemCount());
        assertEquals("Night radio", rowText(5, R.id.row_title));
        assertEquals(6, player().getPlaylist().size());
    }

    @Test
    public void downloadShowsItsCacheStateAndDeleteRemovesIt() throws Exception {
        launch();
        String url = player().getPlaylist().getUri(3);
        assertFalse(contextMenuTitles(3).contains(app.getString(R.string.audio_context_menu_delete)));
        assertFalse(contextMenuTitles(0).contains(app.getString(R.string.audio_context_menu_download)));
        choose(3, R.string.audio_context_menu_download);
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_downloaded)));
        File file = new File(cache().getFilePath(url));
        assertEquals(TONE.length, file.length());
        assertFalse(contextMenuTitles(3).contains(app.getString(R.string.audio_context_menu_download)));

        choose(3, R.string.audio_context_menu_delete);
        waitFor(() -> rowText(3, R.id.row_cache_state).isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        downloadGate = new CountDownLatch(1);
        choose(3, R.string.audio_context_menu_download_and_play);
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_downloading)));

        choose(3, R.string.audio_context_menu_cancel_download);
        downloadGate.countDown();
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_cancelled)));
        assertFalse(cache().isCached(player().getPlaylist().getUri(3)));
    }

    @Test
    public void withoutAPlaylistYetTheControlsSaySo() throws Exception {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTrackOnly() throws Exception {
        assumeFalse(NO_INFO_WITHOUT_ASSET.contains(screen));
        assumeFalse(screen.equals("Audio217117")); // trackInfoOfAMissingAssetSaysSo
        assumeFalse(OWN_ASSET_INFO.contains(screen));
        assumeFalse(TOAST_FOR_MISSING_ASSET.containsKey(screen));
        assumeFalse(screen.equals("Audio217114")); // audio217114SaysInADialogThatAnAssetIsMissing
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Evening tone", shown(info, R.id.title_text));
        assertEquals("A short tone at 330 Hz", shown(info, R.id.description_text));
    }

    @Test
    public void aStatusPageAnsweringAnErrorGivesNoFigures() throws Exception {
        statusPageStatus = 503;
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Mivorio radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedRefreshKeepsTheList() throws Exception {
        launch();
        playlistStatus = 500;
        clickMenuItem(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), app.getSharedPreferences(
                PREFIX + screen + ".PlaylistManager", 0).getString("STATUS", null));
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Dusk tone", rowText(4, R.id.row_title));
    }

    @Test
    public void trackInfoOfAnAssetShowsTheFilesTags() throws Exception {
        assumeTrue(TAGS_FROM_FILE.contains(screen));
        launch();
        Playlist playlist = player().getPlaylist();
        DataSource tone = DataSource.toDataSource("asset@"
                + app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(0)).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Morning", shown(info, R.id.title_text));
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("", shown(info, R.id.album_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetOnlyClosesTheWaitDialog() throws Exception {
        assumeTrue(NO_INFO_WITHOUT_ASSET.contains(screen));
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        // Robolectric's removeDialog forgets the dialog without hiding it: the screens' ids are 3
        // for the wait dialog and 2 for the info dialog.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertEquals(null, shadowOf(activity).getDialogById(3));
        // 133 also says so.
        assertEquals(screen.equals("Audio217133") ? app.getString(R.string.error_could_not_get_selected_item) : null,
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        assumeTrue(REMEMBER_BAD_STREAM.contains(screen));
        statusPageStatus = 503;
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        trackInfoDialog().dismiss();
        // Robolectric prepares a dialog only when it creates it; forgetting the info dialog (id 2)
        // makes the next showDialog prepare it again, as Android does on every show.
        activity.removeDialog(2);
        statusPageStatus = 200;
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Mivorio radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        assertEquals(1, statusPageHits.get());
    }

    // What Audio217123, 217128 and 217129 do their own way.

    /** The toast these screens show, instead of the track info, for an asset they cannot open. */
    private static final Map<String, Function<Application, String>> TOAST_FOR_MISSING_ASSET = new HashMap<>();
    static {
        TOAST_FOR_MISSING_ASSET.put("Audio217123", app -> "Unable to access file");
        TOAST_FOR_MISSING_ASSET.put("Audio217128", app -> app.getString(R.string.unable_starting_download));
        TOAST_FOR_MISSING_ASSET.put("Audio217129", app -> app.getString(R.string.audio_track_info_failed, "Evening tone"));
        TOAST_FOR_MISSING_ASSET.put("Audio217111", app -> app.getString(R.string.error_could_not_get_selected_item));
        TOAST_FOR_MISSING_ASSET.put("Audio217112", app -> app.getString(R.string.error_getting_track_info));
    }

    @Test
    public void aMissingAssetIsReportedInAToast() throws Exception {
        assumeTrue(TOAST_FOR_MISSING_ASSET.containsKey(screen));
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(TOAST_FOR_MISSING_ASSET.get(screen).apply(app), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.title_text) != null));
    }

    /** 128 reports a remote track whose tags cannot be read as it reports a missing asset. */
    @Test
    public void anUnreadableRemoteTrackIsReportedInAToastBy128() throws Exception {
        assumeTrue(screen.equals("Audio217128"));
        launch();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(player().getPlaylist().getUri(3),
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        choose(3, R.string.audio_context_menu_track_info);
        waitFor(() -> app.getString(R.string.unable_starting_download).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.title_text) != null));
    }

    /** The data source under which the retriever sees the asset of the given row. */
    private String assetSource(int position) throws Exception {
        Playlist playlist = player().getPlaylist();
        return "asset@" + app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(position)).getStartOffset();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        assumeTrue(READS_TAGS.contains(screen));
        launch();
        ShadowMediaMetadataRetriever.addMetadata(assetSource(0), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning song");
        ShadowMediaMetadataRetriever.addMetadata(assetSource(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource(0), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource(0), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Morning song", shown(info, R.id.title_text));
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("Tones", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTheTrackOnly() throws Exception {
        assumeTrue(screen.equals("Audio217095") || screen.equals("Audio217104"));
        launch();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(0)), new IllegalArgumentException());
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Morning tone", shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
    }

    /** Audio217094 names an untagged asset by its file, and gives a toast for one it cannot open. */
    @Test
    public void audio217094ShowsTheFileNameOfAnUntaggedAssetAndAToastForAMissingOne() throws Exception {
        assumeTrue(screen.equals("Audio217094"));
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("morning_tone.wav", shown(info, R.id.title_text));
        assertEquals("morning_tone.wav", shown(info, R.id.description_text));
    }


    /** Audio217108 titles an asset by its tags alone, and shows nothing for one it cannot read. */
    @Test
    public void audio217108TitlesByTagsAloneAndShowsNothingForAnUnreadableAsset() throws Exception {
        assumeTrue(screen.equals("Audio217108"));
        launch();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(1)), new IllegalArgumentException());
        choose(1, R.string.audio_context_menu_track_info);
        waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals(app.getString(R.string.track_has_no_title), shown(info, R.id.title_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
    }

    private DataSource assetSource(String file) throws Exception {
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(player().getPlaylist().folder + "/" + file).getStartOffset());
    }

    @Test
    public void trackInfoOfAnAssetShowsTheTagsOfItsFile() throws Exception {
        assumeTrue(Arrays.asList("Audio217118", "Audio217122").contains(screen));
        launch();
        ShadowMediaMetadataRetriever.addMetadata(assetSource("morning_tone.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(assetSource("morning_tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource("morning_tone.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource("morning_tone.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Sunrise", shown(info, R.id.title_text));
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("Tones", shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetSaysSo() throws Exception {
        assumeTrue(screen.equals("Audio217117"));
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // The wait (dialog 3) is removed and no track info (dialog 2) is made.
        assertEquals(null, shadowOf(activity).getDialogById(3));
        assertEquals(null, shadowOf(activity).getDialogById(2));
    }

    @Test
    public void unreadableTagsEndTheWaitWithoutTrackInfo() throws Exception {
        assumeTrue(screen.equals("Audio217117"));
        launch();
        ShadowMediaMetadataRetriever.addException(assetSource("morning_tone.wav"), new IllegalArgumentException());
        choose(0, R.string.audio_context_menu_track_info);
        waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(null, shadowOf(activity).getDialogById(2));
    }

    /** 112, 114, 115, 116 and 122 do not ask a stream's server for its status page again once it gave none. */
    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        assumeTrue(Arrays.asList("Audio217112", "Audio217114", "Audio217115", "Audio217116", "Audio217122").contains(screen));
        statusPage = "<html><body>No status here</body></html>";
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        trackInfoDialog().dismiss();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Mivorio radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        assertEquals(1, statusPageHits.get());
    }

    // What Audio217109-217114 do their own way (111 and 112's toast for a missing asset is in
    // TOAST_FOR_MISSING_ASSET, 112's remembered stream in REMEMBER_BAD_STREAM).

    @Test
    public void audio217114SaysInADialogThatAnAssetIsMissing() throws Exception {
        assumeTrue(screen.equals("Audio217114"));
        launch();
        ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1)).uri = "missing_tone.wav";
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.generic_could_not_load_info),
                shown(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    /** 109 and 114 show the track without tags when its file cannot be read. */
    @Test
    public void anUnreadableAssetShowsTheTrackWithoutTags() throws Exception {
        assumeTrue(screen.equals("Audio217109") || screen.equals("Audio217114"));
        launch();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(0)), new IllegalArgumentException());
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Morning tone", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.artist_text));
        assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
    }

    /**
     * 114 keeps only a page that is not a status page, so a stream that answered an error is asked
     * again. Robolectric prepares a managed dialog only when it creates it, so the first track info
     * is removed, not just dismissed.
     */
    @Test
    public void audio217114AsksAStreamThatAnsweredAnErrorAgain() throws Exception {
        assumeTrue(screen.equals("Audio217114"));
        statusPageStatus = 503;
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        trackInfoDialog();
        activity.removeDialog(2);
        statusPageStatus = 200;
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(shown(trackInfoDialog(), R.id.shoutcast_text).startsWith("Online"));
        assertEquals(2, statusPageHits.get());
    }
}
