/*
 * Robolectric tests for AudioCacheService. A local HttpServer returns audio bytes, or HTML for
 * paths ending in .html. The created service is bound to get its AudioCacheApi, and a local
 * receiver records broadcast names as they arrive. Each test sends commands through onStartCommand
 * with string extras. runStartedServices then runs, one by one on the test thread, every service
 * those commands start. Tests check cache items, files on disk, foreground state and the recorded
 * broadcasts. Setup starts the server before the service so url() always has a port to build on.
 */
package com.valmeto.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra key is this prefix plus a name such as FROM_URI or FILENAME.
     */
    private static final String EXTRA = "com.valmeto.myapp.extra.";
    /**
     * The server sends these bytes for every path not ending in .html. Their length is also the
     * progress value the receiver expects on the notification.
     */
    private static final byte[] AUDIO = "not really audio, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order, such as "SAVED". Tests clear this list when they want
     * only later broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * The Accept header of each request the server received, first value only, in request order.
     */
    private final List<String> acceptHeaders = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Keeps the text after the last dot, so "com.valmeto.myapp.AudioCache.broadcast.SAVED"
            // becomes "SAVED".
            final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            final Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            // True only if the download notification exists, its progress extra equals the full
            // AUDIO length, and it is the service's latest foreground notification. A missing
            // progress extra reads as 0 and fails the check.
            final boolean progressShown = notification != null
                && notification.extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length
                && shadowOf(service).getLastForegroundNotificationId() == R.id.audio_download_notification;
            // A PROGRESS broadcast that meets all three conditions is stored as "PROGRESS SHOWN".
            // Any other PROGRESS broadcast, and every other action, is stored under its plain
            // name.
            broadcasts.add(name.equals("PROGRESS") && progressShown ? "PROGRESS SHOWN" : name);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which url() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // HTML goes out as text/html and everything else as audio/mpeg, so a test can check
            // that a non-audio answer is refused.
            final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            final byte[] body = html ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is declared, so the response has a fixed length and ends when
            // the stream below closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // create() runs only onCreate. No command reaches the service until a test sends one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind must return a ServiceBinder whose service is an AudioCacheApi, otherwise a cast
        // fails here. Tests use this handle for direct calls.
        api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        // One filter takes the downloader's PROGRESS broadcast and all nine AudioCache broadcast
        // actions.
        final IntentFilter filter = new IntentFilter("com.valmeto.myapp.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.valmeto.myapp.AudioCache.broadcast." + name);
        }
        // Every category on an intent must appear in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The service is destroyed first, while the receiver is still registered and the server is
        // still up. stop(0) then closes the server without waiting.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends one action with one string extra as start id 1. Idling the main looper then runs
     * posted work and delivers local broadcasts before the test asserts.
     */
    private void command(final String action, final String extra, final String value) {
        service.onStartCommand(new Intent("com.valmeto.myapp.AudioCache.action." + action)
            .putExtra(EXTRA + extra, value), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each service that has been started, as Android would, and what they start in turn.
    private List<String> runStartedServices() throws Exception {
        // Robolectric queues started services without running them. This loop pops each started
        // intent, resolves its class and runs it to completion on the test thread.
        final List<String> ran = new ArrayList<String>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends IntentService> serviceClass =
                Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            // Services started while this one handles its intent join the queue, so the loop also
            // runs them. A started class that is not an IntentService fails at asSubclass.
            Robolectric.buildIntentService(serviceClass, started).create().handleIntent().destroy();
            ran.add(serviceClass.getSimpleName());
            // Delivers the broadcasts the run service sent before the next one starts, so
            // broadcasts keep their order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    private static void idleUntil(final BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about five seconds, for work finished on other threads. On
        // timeout it returns quietly, and the caller's next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadLandsInTheCacheThenLeavesTheForegroundAndSaves() throws Exception {
        service.currentFileName = "download-cache";
        final String uri = url("/music/song.mp3");

        command("DOWNLOAD", "FROM_URI", uri);
        // The downloader runs first, and its success starts the saver. No other service is started
        // along the way.
        assertEquals(List.of("FileDownloader", "AudioCacheSaver"), runStartedServices());

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));
        assertEquals(List.of("audio/*"), acceptHeaders);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, api.getCacheItem(uri).status);
        assertTrue(api.getCacheItem(uri).pinned);
        // containsAll checks membership only, not order. "PROGRESS SHOWN" proves the notification
        // held full progress while the service was in the foreground.
        assertTrue(broadcasts.containsAll(
            List.of("STATUS_CHANGE", "DOWNLOADING", "PROGRESS SHOWN", "DOWNLOADED", "SAVED")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("download-cache").exists());

        broadcasts.clear();
        // A second request for a cached URI must answer at once, with no download or save service
        // started and no return to the foreground.
        command("DOWNLOAD", "FROM_URI", uri);
        // Only the newest broadcast is compared, so anything sent before it is ignored.
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts.subList(broadcasts.size() - 1, broadcasts.size()));
        assertEquals(List.of(), runStartedServices());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesAnHtmlAnswer() throws Exception {
        final String uri = url("/page.html");
        command("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(uri).status);
        // Refusing the HTML answer leaves no file at the item's path and marks the item ERROR.
        assertFalse(new File(api.getItemPath(uri)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // Writes an empty map to cache-a so there is a file where the updater can record the
        // finished item.
        new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null)
            .writeTo(app.getFileStreamPath("cache-a"));
        final String uri = url("/song.mp3");
        final PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        service.currentFileName = "cache-a";
        service.onStartCommand(new Intent("com.valmeto.myapp.AudioCache.action.DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", uri)
            .putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay), 0, 1);
        service.currentFileName = "cache-b"; // the service has moved on to another cache file

        // With the service now on cache-b, the download's result is expected to go through
        // AudioCacheUpdater and not the saver.
        assertTrue(runStartedServices().contains("AudioCacheUpdater"));

        // Reads the item from the cache-a file itself, not from the service, because the test
        // expects the result to be recorded there.
        final CacheItem recorded = AudioCacheMap.readFrom(app.getFileStreamPath("cache-a")).getItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, recorded.status);
        assertTrue(recorded.pinned);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The first broadcast recorded on the application must carry the autoplay action.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception {
        final String uri = "http://127.0.0.1/kept.mp3";
        // Builds a pinned, downloaded item and gives it a real file at its path, creating the
        // parent folders first.
        api.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        api.setItemPinned(uri, true);
        final File file = new File(api.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        command("DELETE", "FROM_URI", uri);
        // Waits for DELETED instead of a single idle, because the delete may finish only after
        // work off the main thread.
        idleUntil(() -> broadcasts.contains("DELETED"));

        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.getCacheItem(uri).pinned);
        // Deleting leaves the item in the map, unpinned and back at READY; it does not remove the
        // item.
        assertEquals(CacheItem.CacheItemStatus.READY, api.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        final String uri = "http://127.0.0.1/saved.mp3";
        service.onStartCommand(new Intent("com.valmeto.myapp.AudioCache.action.SAVE_CACHE")
            .putExtra(EXTRA + "FILENAME", "saved-cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // With ONLY_IF_CHANGED on a fresh service, no saver starts and nothing is written.
        assertEquals(List.of(), runStartedServices()); // nothing changed, so nothing to save

        api.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        // Without the flag, and after a change to an item, the save starts AudioCacheSaver.
        command("SAVE_CACHE", "FILENAME", "saved-cache");
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertTrue(broadcasts.contains("SAVED"));

        // The first service is destroyed before a new one is built. The fields are reassigned so
        // that command() and tearDown act on the new service; api still points at the old one.
        controller.destroy();
        AudioCacheService.registerMap("saved-cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        command("LOAD_CACHE", "FILENAME", "saved-cache");
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals("saved-cache", service.currentFileName);
        // Reads through the new service because api is bound to the destroyed one.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);

        broadcasts.clear();
        command("LOAD_CACHE", "FILENAME", "no-such-cache");
        runStartedServices();
        // The exact list shows that a missing file gives one ERROR and no LOADED.
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void boundCallerReadsAndChangesItems() {
        final String uri = url("/bound/track.mp3");
        assertFalse(api.isCached(uri));
        // No looper idle follows, so these checks see the state the call sets directly: the item
        // exists and counts as downloading.
        assertTrue(api.requestDownload(uri));
        assertTrue(api.isCached(uri));
        assertTrue(api.isItemDownloading(uri));
        assertEquals("track.mp3", api.getItemName(uri));
        // The item path lies under the cache directory and ends with the URI's last path segment,
        // which is also the item name.
        assertTrue(api.getItemPath(uri).startsWith(api.getCacheDirectory() + "/"));
        assertTrue(api.getItemPath(uri).endsWith("track.mp3"));

        api.setItemPinned(uri, true);
        api.setItemProgress(uri, 512);
        api.setItemStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
        final CacheItem item = api.getCacheItem(uri);
        assertTrue(item.pinned);
        assertEquals(512, item.progress);
        // Setting the status to CANCELLED is enough to stop the item counting as downloading.
        assertFalse(api.isItemDownloading(uri));
    }

    @Test
    public void cacheFullDropsTheLeastRecentlyUsedUnpinnedItemAndItsFile() throws Exception {
        // Item 0 is pinned and item 1 is not. Only item 1 gets a real file, so its removal can be
        // checked on disk.
        api.setItemStatus("http://127.0.0.1/0.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        api.setItemPinned("http://127.0.0.1/0.mp3", true);
        api.setItemStatus("http://127.0.0.1/1.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        final File file = new File(api.getItemPath("http://127.0.0.1/1.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        // Adding items 2 through the capacity makes one entry too many. With a capacity of 10,
        // items 0 to 10 make 11 entries. Pinned item 0 is skipped, so item 1, used before all the
        // rest, must go.
        for (int i = 2; i <= AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheItemStatus.READY);
        }
        idleUntil(() -> broadcasts.contains("DELETED"));

        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.isCached("http://127.0.0.1/1.mp3"));
        assertTrue(api.isCached("http://127.0.0.1/0.mp3"));
    }
}
