/*
 * Tests the audio cache end to end against a local HTTP server. AudioCacheService receives start
 * commands directly, FileDownloader runs as an IntentService, and results are read from the
 * service's state and from broadcasts recorded on the application shadow. The server answers every
 * path with 200000 zero bytes: a 404 for /missing.mp3 and an HTML type for paths not ending in
 * .mp3. For /slow.mp3 it pauses after 70000 bytes until the test releases it, and the two latches
 * let a test know that download is under way and choose when it may finish.
 */
package com.ixtero.aghani.halaturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's downloads, saving, loading and deleting, and the ringtone setting, run as the
 * app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the broadcast actions FileDownloader and AudioCache send; tests append the event
     * name.
     */
    private static final String FD = "com.ixtero.aghani.halaturk.FileDownloader.broadcast.";
    private static final String AC = "com.ixtero.aghani.halaturk.AudioCache.broadcast.";
    /**
     * Counted down by the server once the first 70000 bytes of /slow.mp3 are flushed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The server waits on this before sending the rest of /slow.mp3. tearDown also releases it, so
     * a handler does not sit out its full 10-second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type",
                    path.endsWith(".mp3") ? "audio/mpeg" : "Text/HTML; charset=UTF-8");
            // A length of 200000 is declared even for the 404, and the full body is always sent.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[70000]);
                if (path.equals("/slow.mp3")) {
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[130000]);
            } catch (IOException | InterruptedException e) {
                // The client went away: the cancelled download
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Releasing before stop lets a handler still parked on the latch finish its response.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends one AudioCache action with a single string extra straight to the service, then lets
     * AppHost run every service and broadcast it triggers.
     */
    private void start(String action, String extra, String value) {
        final Intent intent = new Intent("com.ixtero.aghani.halaturk.AudioCache.action." + action,
                null, host.app, AudioCacheService.class);
        intent.putExtra("com.ixtero.aghani.halaturk.extra." + extra, value);
        host.cacheService.onStartCommand(intent, 0, 1);
        host.run();
    }

    /**
     * Lists in send order the actions of every recorded broadcast whose given extra equals the
     * value, including broadcasts from earlier steps.
     */
    private List<String> sent(String extra, String value) {
        final List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (value.equals(intent.getStringExtra("com.ixtero.aghani.halaturk.extra." + extra))) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void downloadIntoCache() {
        final String url = base + "song.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // getFilePath gives where the cache stored the URL, and that file's parent must be the
        // cache directory.
        final File file = new File(host.cacheService.getFilePath(url));
        assertEquals(200000, file.length());
        assertEquals(host.cacheService.getDirectory(), file.getParent());
        assertTrue(sent("FROM_URI", url).containsAll(Arrays.asList(FD + "DOWNLOADING",
                FD + "PROGRESS", FD + "DOWNLOADED", AC + "DOWNLOADING", AC + "DOWNLOADED")));
        assertEquals(CacheStatus.DOWNLOADED, host.cacheService.getStatus(url));

        // A second request for an already downloaded URL must end with ALREADY_IN_CACHE as its
        // latest broadcast.
        start("DOWNLOAD", "FROM_URI", url);
        final List<String> again = sent("FROM_URI", url);
        assertEquals(AC + "ALREADY_IN_CACHE", again.get(again.size() - 1));
    }

    @Test
    public void failedDownloadsEndInError() {
        // A text/html answer, here with a parameter and in other case, an unreachable server and
        // an HTTP 404
        for (String url : new String[]{base + "page", "http://127.0.0.1:1/", base + "missing.mp3"}) {
            start("DOWNLOAD", "FROM_URI", url);
            assertEquals(url, CacheStatus.ERROR, host.cacheService.getStatus(url));
            assertTrue(url, sent("FROM_URI", url).contains(FD + "ERROR"));
            // No partial file may be left behind after any failure.
            assertFalse(url, new File(host.cacheService.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        final String url = base + "slow.mp3";
        // The command is sent without AppHost.run, so the downloader start it queues can be taken
        // and driven by hand.
        host.cacheService.onStartCommand(new Intent("com.ixtero.aghani.halaturk.AudioCache.action.DOWNLOAD")
                .putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url), 0, 1);
        // FileDownloader runs the download on its own worker thread, as on a device
        final Intent start = shadowOf(host.app).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, start).create();
        // onStartCommand, unlike handleIntent, hands the intent to the IntentService's own worker
        // looper.
        downloader.get().onStartCommand(start, 0, 1);
        // Waits until the server has sent the first 70000 bytes, so the download is known to be
        // running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling delivers what the worker posted to the main thread before the status is read.
        AppHost.idle();
        assertEquals(CacheStatus.DOWNLOADING, host.cacheService.getStatus(url));

        // cancelDownload queues a FileDownloader CANCEL start, which is delivered by hand as start
        // id 2.
        host.cacheService.cancelDownload(url);
        final Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.ixtero.aghani.halaturk.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // The stopSelf that follows the cancel destroys the service
        final Looper worker = worker(downloader.get());
        // worker is read before destroy, which quits its looper. Releasing the latch then lets the
        // server finish, so the worker thread can end.
        downloader.destroy();
        release.countDown();
        // join waits at most 10 seconds, and isAlive then fails the test if the worker is stuck.
        worker.getThread().join(10000);
        assertFalse(worker.getThread().isAlive());
        AppHost.idle();
        assertEquals(CacheStatus.CANCELLED, host.cacheService.getStatus(url));
        // The partial file must be gone, and DOWNLOADED must never be sent for the cancelled URL.
        assertFalse(new File(host.cacheService.getFilePath(url)).exists());
        assertFalse(sent("FROM_URI", url).contains(FD + "DOWNLOADED"));
    }

    @Test
    public void cancelQueuedDownload() throws Exception {
        // The second download waits behind the first and is cancelled before it starts
        final String first = base + "slow.mp3";
        final String queued = base + "queued.mp3";
        for (String url : new String[]{first, queued}) {
            host.cacheService.onStartCommand(new Intent("com.ixtero.aghani.halaturk.AudioCache.action.DOWNLOAD")
                    .putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url), 0, 1);
        }
        final Intent start = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        // The second request goes to the same worker, so it waits behind the blocked slow
        // download.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AppHost.idle();
        assertEquals(CacheStatus.QUEUED, host.cacheService.getStatus(queued));

        host.cacheService.cancelDownload(queued);
        final Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.ixtero.aghani.halaturk.FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered as start id 3 while the first download still waits on release.
        downloader.onStartCommand(cancel, 0, 3);
        release.countDown();
        // Runs once the worker has handled the three requests
        final CountDownLatch handled = new CountDownLatch(1);
        // The posted runnable lands behind every message already on the worker looper, so its
        // countdown marks the end of that queue.
        new Handler(worker(downloader)).post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        AppHost.idle();
        assertEquals(CacheStatus.DOWNLOADED, host.cacheService.getStatus(first));
        assertEquals(CacheStatus.CANCELLED, host.cacheService.getStatus(queued));
        // CANCELLED must be the only broadcast for the queued URL, showing it never began
        // downloading.
        assertEquals(Collections.singletonList(FD + "CANCELLED"), sent("FROM_URI", queued));
        assertFalse(new File(host.cacheService.getFilePath(queued)).exists());
    }

    private static Looper worker(FileDownloader downloader) throws Exception {
        // mServiceLooper is IntentService's private worker looper, read by reflection.
        final Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(downloader);
    }

    @Test
    public void cacheKeptAndCleaned() throws Exception {
        final Audio74269 activity = host.start();
        // The activity must hold the very instance AppHost registered for binding.
        assertEquals(host.cacheService, activity.audioCacheService);
        // Startup loads the cache from Audio74269_cache.dat, seen through its LOADED broadcast.
        assertTrue(sent("FILENAME", "Audio74269_cache.dat").contains(AC + "LOADED"));

        final AudioCacheService cache = host.cacheService;
        final String url = base + "kept.mp3";
        // An empty file at the path the cache would choose is then recorded as downloaded.
        final File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setFilePath(url, file.getPath());
        cache.setDownloaded(url, true);
        // AsyncTask work started by the following commands runs inline, so it finishes within
        // start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertTrue(sent("FROM_URI", url).contains(AC + "DELETED"));
        assertFalse(cache.isCached(url));

        // Known values are saved, then overwritten in memory, so the load below must bring them
        // back from saved.dat.
        cache.setPosition(url, 1234, CacheStatus.DOWNLOADED);
        cache.setDownloaded(url, true);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        cache.setPosition(url, 0, CacheStatus.ERROR);
        cache.setDownloaded(url, false);
        cache.setFilePath(url, "");
        start("LOAD_CACHE", "FILENAME", "saved.dat");
        assertTrue(sent("FILENAME", "saved.dat").containsAll(Arrays.asList(AC + "SAVED", AC + "LOADED")));
        final CacheItem item = cache.getItem(url);
        assertEquals(file.getPath(), item.getFilePath());
        assertEquals(1234, item.getPosition());
        assertEquals(CacheStatus.DOWNLOADED, item.getStatus());
        assertTrue(item.isDownloaded());
    }

    @Test
    public void setAsRingtone() throws IOException {
        // The media store's file, as the content resolver here opens no file of its own
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes to this URI go to copy, so the test can measure what the service wrote.
        shadowOf(host.app.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/audio/media/1"), copy);
        final Intent intent = new Intent(host.app, SetRingtoneService.class);
        // The intent names the asset folder, the ringtone type and, on each pass, the item to set.
        intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_FOLDER", "Audio74269");
        intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // absent.mp3 is not among the assets and gives ERROR, while track_01.mp3 succeeds, so the
        // broadcasts come in that order.
        for (String uri : new String[]{"absent.mp3", "track_01.mp3"}) {
            intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_ITEM",
                    new AudioItem(uri, "Morning Tone", null, null, null, null, AudioSource.FILE));
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }
        final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals("com.ixtero.aghani.halaturk.SetRingtoneService.ERROR", sent.get(0).getAction());
        assertEquals("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_SET", sent.get(1).getAction());
        // The alarm default must point at the media store row the service inserted.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(host.app.getAssets().open("Audio74269/track_01.mp3").available(), copy.size());
        // The first inserted row must be flagged as an alarm, matching TYPE_ALARM.
        assertEquals(true, shadowOf(host.app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }
}
