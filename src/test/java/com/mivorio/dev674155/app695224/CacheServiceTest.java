package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev674155.app695224.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private static final byte[] BODY = new byte[2000];

    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> downloaderBroadcasts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/missing.mp3", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Sends half the track, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            OutputStream out = ex.getResponseBody();
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            try {
                release.await(5, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev674155.app695224.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaderBroadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the service the code asked for last, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until the IntentService has handled all its intents, then delivers their broadcasts. */
    private static void finish(ServiceController<? extends Service> service) {
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String cachedFile(String key) throws Exception {
        String path = cache.createFilePath(key);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        cache.setFilePath(key, path);
        cache.setComplete(key, true);
        cache.setStatus(key, CacheState.DOWNLOADED);
        return path;
    }

    @Test
    public void downloadStoresTrackInCache() throws Exception {
        String track = url("/track.mp3");
        assertTrue(cache.download(track, false, false));
        assertEquals(CacheState.QUEUED, cache.getStatus(track));

        finish(runNext(FileDownloader.class));

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(track));
        assertTrue(cache.isCached(track));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String track = url("/slow.mp3");
        cache.download(track, false, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(() -> downloaderBroadcasts.contains("PROGRESS"));
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(track));

        String queued = url("/track.mp3");
        cache.download(queued, false, false);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cache.cancelDownload(track);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        release.countDown();
        finish(downloader);

        assertEquals(CacheState.CANCELLED, cache.getStatus(track));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(queued));
        assertFalse(downloaderBroadcasts.contains("ERROR"));
        assertFalse(cache.isCached(track));
        assertFalse(new File(cache.getFilePath(track)).exists());
    }

    @Test
    public void notFoundEndsInError() {
        String track = url("/missing.mp3");
        cache.download(track, false, false);
        finish(runNext(FileDownloader.class));

        assertEquals(CacheState.ERROR, cache.getStatus(track));
        assertFalse(new File(cache.getFilePath(track)).exists());
    }

    @Test
    public void htmlInsteadOfAudioEndsInError() {
        String track = url("/page.mp3");
        cache.download(track, false, false);
        finish(runNext(FileDownloader.class));

        assertEquals(CacheState.ERROR, cache.getStatus(track));
        assertFalse(new File(cache.getFilePath(track)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String track = url("/track.mp3");
        String path = cachedFile(track);

        assertTrue(cache.deleteCachedFile(track));
        waitFor(() -> cache.getStatus(track) == CacheState.READY);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(track));
    }

    @Test
    public void deleteOfMissingFileResetsEntry() throws Exception {
        String track = url("/track.mp3");
        new File(cachedFile(track)).delete();

        assertTrue(cache.deleteCachedFile(track));

        assertEquals(CacheState.READY, cache.getStatus(track));
        assertFalse(cache.isCached(track));
        assertFalse(cache.deleteCachedFile(track));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        String track = url("/track.mp3");
        cache.requestLoad("Audio217088_cache.dat");
        finish(runNext(AudioCacheLoader.class));
        String path = cachedFile(track);
        cache.setProgress(track, 40);

        controller.destroy();
        finish(runNext(AudioCacheSaver.class));
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.requestLoad("Audio217088_cache.dat");
        finish(runNext(AudioCacheLoader.class));

        assertTrue(next.isCached(track));
        assertEquals(CacheState.DOWNLOADED, next.getStatus(track));
        assertEquals(path, next.getFilePath(track));
        assertEquals(40, next.getItem(track).progress);
    }

    @Test
    public void loadOfAnotherMapSavesCurrentOneFirst() throws Exception {
        String track = url("/track.mp3");
        cache.requestLoad("Audio217088_cache.dat");
        finish(runNext(AudioCacheLoader.class));
        cachedFile(track);

        cache.requestLoad("Audio217094_cache.dat");
        finish(runNext(AudioCacheSaver.class));
        finish(runNext(AudioCacheLoader.class));

        assertFalse(cache.hasItem(track));
        assertTrue(new File(app.getFilesDir(), "Audio217088_cache.dat").exists());
    }
}
