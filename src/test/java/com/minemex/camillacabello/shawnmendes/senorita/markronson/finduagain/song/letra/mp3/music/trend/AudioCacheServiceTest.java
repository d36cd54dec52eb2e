/*
 * Tests AudioCacheService under Robolectric by sending it start intents. Each wait then runs
 * whatever services it asked to start and idles the main looper until an expected local broadcast
 * arrives. A local HttpServer on a free port serves three paths: a small audio body, an HTML page,
 * and a slow stream that lets a download be cancelled midway. One receiver collects every listed
 * broadcast into a shared list, which await searches and download and several tests clear.
 * FileDownloader starts all go to one long-lived controller, while any other started service is
 * built fresh and destroyed in tearDown.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the app does, and plays the system's part: every service it starts
 * is run, with a local HTTP server as the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served at /song.mp3; the download test compares the landed file with it byte for byte.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled. Because await returns the first match,
     * it is cleared between steps so an older broadcast of the same action cannot satisfy a later
     * wait.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Controllers for started services other than FileDownloader, kept only so tearDown can
     * destroy them.
     */
    private final List<ServiceController<?>> helpers = new ArrayList<>();
    /**
     * Released by the slow handler once its first kilobyte is flushed, so the cancel test knows
     * bytes are flowing before it cancels.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    /**
     * shutdownNow in tearDown interrupts a slow handler still sleeping, which ends it through its
     * catch block.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Raised before every startCommand so each command gets a new id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, so any check of the storage state made during a
        // download passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", serve("audio/mpeg", SONG));
        server.createContext("/page.mp3", serve("text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends 500 chunks of 1 KB with a 20 ms pause after each, about 10 s in all, which is long
        // enough to cancel partway. Length 0 means a chunked body of unknown size.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    streaming.countDown();
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
                // The client went away.
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheLoader.BROADCAST_LOADED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; each test starts it with its own intent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Created once so that runStarted can feed every FileDownloader start into this same
        // instance.
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Unregistered first, so nothing sent while the services are destroyed lands in the list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        downloader.destroy();
        for (ServiceController<?> helper : helpers) {
            helper.destroy();
        }
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * Sets Content-Length to the body's size and closes the body stream, which ends the exchange.
     */
    private static HttpHandler serve(String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent with the action and the URI extra (null for commands that need
     * none) and delivers it with the next startId.
     */
    private void start(String action, String uri) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        controller.withIntent(intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, ++startId);
    }

    /** Runs each service the app has started, as the system would, then lets the main thread catch up. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // getNextStartedService removes each intent from the queue, so the loop also picks up
        // services started by the services it runs, until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class is taken from the intent's component, so only explicit intents can be run
            // here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == FileDownloader.class) {
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Other services are built around their own intent with start id 1 and kept in
                // helpers.
                helpers.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            }
        }
        // Delivers the local broadcasts and other work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 1000 rounds with a 10 ms sleep each, so the wait lasts at least about 10 s
     * before failing. Each round first runs the services started so far, because background work
     * may have started new ones.
     */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            runStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Returns the earliest matching broadcast in the list, not the newest.
     */
    private Intent await(String action) throws Exception {
        until(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        return received.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
    }

    /**
     * Clears the list after the wait so that later awaits see only new broadcasts.
     */
    private String download(String uri) throws Exception {
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED);
        received.clear();
        return downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadLandsTheFileSendsDownloadedAndMarksTheEntry() throws Exception {
        String uri = url("/song.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getFilePath(uri));
        // The download ends with the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlGivesAlreadyInCacheAndTheNotificationEnds() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent already = await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // No FileDownloader start is queued, so the cached file was not fetched again.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Asked to overwrite, it downloads the file again and tells the downloader so.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, true))
                .startCommand(0, ++startId);
        // peek leaves the intent in the queue, so the await below still runs the downloader with
        // it.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false));
        assertEquals(path, await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void htmlResponseGivesError() throws Exception {
        String uri = url("/page.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent error = await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        // A rejected response leaves no file at the entry's path.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileThenSendsDeleted() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        start(AudioCacheService.ACTION_DELETE, uri);
        Intent deleted = await(AudioCacheService.BROADCAST_DELETED);
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void cancelDuringADownloadGivesCancelled() throws Exception {
        String uri = url("/slow.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        // Cancels only once bytes have arrived and the entry reads DOWNLOADING, so the cancel hits
        // a transfer in progress.
        until(() -> streaming.getCount() == 0 && service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancel(uri);
        until(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveThenLoadKeepsTheEntries() throws Exception {
        String uri = url("/song.mp3");
        // Selecting the cache file before the download makes the entry part of what is saved to
        // that file.
        service.select("saved_cache.dat");
        String path = download(uri);
        service.setNumber(uri, 7);
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        await(AudioCacheService.BROADCAST_SAVED);
        controller.destroy();
        // The save the service starts as it ends (of what changed during the last one) is let
        // finish, as it would before the app's process ends and its caches are gone.
        runStarted();
        // Idles every looper, not only the main one, so the save work queued on any of them
        // finishes.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Putting null under the file name keeps the new service from reusing the map held in
        // memory. As hasItem shows below, the new service does not have the entry until the file
        // is loaded from disk.
        AudioCacheService.putCache("saved_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        assertFalse(service.hasItem(uri));
        service.select("saved_cache.dat");
        // Selecting the file starts the load; the entry is read only after LOADED arrives.
        await(AudioCacheService.BROADCAST_LOADED);
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(7, item.number);
        assertEquals(new File(path).getName(), item.fileName);
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void aLoadOfACacheFileThatIsNotTheCurrentOneCanBeAskedForAgain() throws Exception {
        service.select("other_cache.dat");
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        await(AudioCacheService.BROADCAST_SAVED);
        controller.destroy();
        runStarted();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Two rounds: the second load of the same file must again queue an AudioCacheLoader start
        // and bring a fresh LOADED broadcast, rather than being skipped.
        for (int i = 0; i < 2; i++) {
            controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache.dat")).startCommand(0, ++startId);
            Intent load = shadowOf(app).peekNextStartedService();
            // Compares names with a null guard, so a missing start fails the assertion instead of
            // throwing.
            assertEquals(AudioCacheLoader.class.getName(), load == null ? null : load.getComponent().getClassName());
            received.clear();
            await(AudioCacheLoader.BROADCAST_LOADED);
        }
    }

    @Test
    public void prefetchMergesAnotherCacheFileAndDeletesIt() throws Exception {
        String uri = url("/elsewhere.mp3");
        service.select("other_cache.dat");
        // Makes an entry in the other file with state READY and number 3 without downloading
        // anything.
        service.setState(uri, CacheItem.CacheState.READY);
        service.setNumber(uri, 3);
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        await(AudioCacheService.BROADCAST_SAVED);
        received.clear();
        service.select("main_cache.dat");
        // Selecting another file saves the current one first, which this second SAVED broadcast
        // shows.
        await(AudioCacheService.BROADCAST_SAVED);
        File other = app.getFileStreamPath("other_cache.dat");
        assertTrue(other.exists());
        assertFalse(service.hasItem(uri));

        service.prefetch("other_cache.dat");
        await(AudioCacheService.BROADCAST_LOADED);
        assertEquals(3, service.getItem(uri).number);
        // Polls because the merged file is removed after LOADED may already have been sent.
        until(() -> !other.exists());
    }
}
