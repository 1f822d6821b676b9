/*
 * Tests AudioCacheService against a local HTTP server that each test starts on a free port, while
 * a local broadcast receiver records the last part of every cache event action. newService builds
 * a service and takes the instance its binder refers to. Each test drives that instance with
 * intents to onStartCommand or with direct calls. Then settle runs whatever services the code
 * started and idles the main looper, and await repeats settle until a condition holds. tearDown
 * unregisters the receiver, destroys every service it built and stops the server, so no test leaks
 * into the next.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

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
     * The package prefix shared by cache actions, broadcasts and extras; the receiver strips P +
     * "AudioCache.broadcast." so the list holds bare names such as "DOWNLOADED".
     */
    private static final String P = "com.lorroto.suara.knalpot.motor.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions listed in the filter arrive, so the prefix is always present;
            // "…AudioCache.broadcast.ERROR" is stored as "ERROR".
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    /**
     * The single FileDownloader, created by settle on its first intent and reused for every later
     * one, so a cancel reaches the instance that runs the transfer.
     */
    private ServiceController<FileDownloader> downloader;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // "/slow..." trickles for seconds, "/missing..." is a 404, "*.html" is a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every body is "tone " followed by the request path, so a test can tell from a stored
        // file's bytes which URI it came from.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("tone " + path).getBytes();
            // Paths ending in .html are sent as a web page so the cache can refuse them by content
            // type; all others are sent as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A 404 with length -1 sends headers and no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // Length 0 makes the response chunked with no known size; 500 writes 20 ms
                    // apart keep the transfer going about ten seconds, long enough to cancel it
                    // mid-way.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 500; i++, Thread.sleep(20)) {
                        out.write(body);
                        out.flush();
                    }
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool lets a slow response run while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 let the system choose a port; the real one is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An intent filter must list every category the intent carries, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test; nothing of this test may stay registered in it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> service : services) service.destroy();
        if (downloader != null) downloader.destroy();
        server.stop(0);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // A bare intent is enough for onBind; the binder's serviceRef gives the instance bound
        // clients would use.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    private static Intent command(String action, String extra, String value) {
        // For example, command("DOWNLOAD", "FROM_URI", u) gives action P +
        // "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" set to u.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /** Runs what the system would: the services the code started, then the main looper. */
    private void settle() throws Exception {
        // Each handled intent can start further services, so the queue is read until it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == FileDownloader.class) {
                // FileDownloader gets onStartCommand on its one kept instance; every other started
                // service is taken as an IntentService, built fresh per intent, and its protected
                // onHandleIntent is called by reflection on this thread.
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.get().onStartCommand(intent, 0, 1);
            } else {
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Idling after each intent delivers the broadcasts it posted before the next intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This idle also runs when no service was started at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Downloads run on other threads, so the condition is polled: up to 1000 rounds of settle
        // and a 10 ms sleep, then the assertion fails if it still does not hold.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private String download(AudioCacheService cache, String uri) throws Exception {
        // Cleared so await sees only events from this download.
        broadcasts.clear();
        cache.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 1);
        // Waits for success or failure alike, so the error test uses this helper too; the path is
        // returned in both cases.
        await(() -> broadcasts.contains("DOWNLOADED") || broadcasts.contains("ERROR"));
        return cache.getFilePath(uri);
    }

    private static String entry(AudioCacheService cache, String uri) {
        CacheItem item = cache.getItem(uri);
        // Four fields joined into one string, so entries from two services compare with a single
        // assertEquals.
        return item.local + " " + item.path + " " + item.state + " " + item.progress;
    }

    @Test
    public void downloadStoresTheFileAndMarksItsEntryDownloaded() throws Exception {
        AudioCacheService cache = newService();
        String path = download(cache, base + "/tones/a.mp3");
        // The stored bytes equal the server's body for this path.
        assertEquals("tone /tones/a.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(cache.isCached(base + "/tones/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/tones/a.mp3").state);
        // A file already in the cache starts no download, so the service stays out of the foreground.
        assertTrue(cache.download(base + "/tones/a.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedTypeOrAMissingFileGivesAnError() throws Exception {
        AudioCacheService cache = newService();
        // The page is refused by its type and the other file by its 404; both must end in ERROR
        // with nothing at the cache path.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            String path = download(cache, uri);
            assertTrue(uri, broadcasts.contains("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = newService();
        String uri = base + "/slow.mp3";
        cache.download(uri);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is running, which the slow
        // path keeps alive.
        await(() -> broadcasts.contains("DOWNLOADING"));
        cache.cancelDownload(uri);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = newService();
        String uri = base + "/b.mp3";
        String path = download(cache, uri);
        // A second command to the same service, so startId 2.
        cache.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 2);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = newService();
        // switchTo chooses the file this cache is kept in; settle runs whatever work it started.
        first.switchTo("kept.dat");
        settle();
        // "u1" is no real URI; its state and position are recorded without any download.
        first.setStatus("u1", CacheItem.CacheState.PAUSED);
        first.setPosition("u1", 42);
        String uri = base + "/c.mp3";
        download(first, uri);
        String u1 = entry(first, "u1"), u2 = entry(first, uri);
        // An empty FILENAME saves to the file chosen by switchTo, as the later load of kept.dat
        // shows.
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", ""), 0, 2);
        settle();
        assertTrue(broadcasts.contains("SAVED"));
        // The first service is the first controller in the list; removing it keeps tearDown from
        // destroying it twice.
        services.remove(0).destroy();
        // Clears the static entry for kept.dat, so what the next service shows must come from the
        // saved file.
        AudioCacheService.putCache("kept.dat", null);

        AudioCacheService second = newService();
        second.onStartCommand(command("LOAD_CACHE", "FILENAME", "kept.dat"), 0, 1);
        settle();
        // Entries are compared only after kept.dat is again the chosen file.
        second.switchTo("kept.dat");
        assertEquals(u1, entry(second, "u1"));
        assertEquals(u2, entry(second, uri));
        assertTrue(second.isCached(uri));
        services.remove(0).destroy();
        AudioCacheService.putCache("kept.dat", null);

        // What a new service tracks before its first file is chosen is kept beside what that file holds.
        AudioCacheService third = newService();
        // Recorded before any file is chosen.
        third.setStatus("u3", CacheItem.CacheState.PAUSED);
        third.switchTo("kept.dat");
        settle();
        assertEquals(u1, entry(third, "u1"));
        assertEquals(CacheItem.CacheState.PAUSED, third.getItem("u3").state);
    }

    @Test
    public void loadAndMergeTakesInAnOlderFileAndDeletesIt() throws Exception {
        AudioCacheService cache = newService();
        cache.switchTo("older.dat");
        settle();
        // u1 is recorded while older.dat is the chosen file.
        cache.setStatus("u1", CacheItem.CacheState.STOPPED);
        cache.switchTo("current.dat");
        settle();
        // After the switch, current.dat holds no u1.
        assertFalse(cache.isTracked("u1"));
        cache.loadAndMerge("older.dat");
        // The deletion of older.dat marks the end of the merge.
        await(() -> !app.getFileStreamPath("older.dat").exists());
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("u1").state);
        // The merged file's static entry is gone as well.
        assertNull(AudioCacheService.getCache("older.dat"));
    }

    @Test
    public void aDownloadTaggedWithAnotherFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = newService();
        cache.switchTo("first.dat");
        settle();
        String uri = base + "/d.mp3";
        // The download starts while first.dat is the chosen file.
        cache.download(uri);
        cache.switchTo("second.dat");
        await(() -> broadcasts.contains("DOWNLOADED"));
        // The finished download is not recorded in second.dat, the file chosen when it ended.
        assertFalse(cache.isTracked(uri));

        // Clears the static copy so the switch reads first.dat from disk, proving the download was
        // written there.
        AudioCacheService.putCache("first.dat", null);
        cache.switchTo("first.dat");
        settle();
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }
}
