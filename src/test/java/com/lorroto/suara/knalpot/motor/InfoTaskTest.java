/*
 * Tests the background info tasks: MetadataTask reading a stream server's status page, and
 * AssetInfoTask and TrackInfo reading bitrate and tags from a bundled WAV file. A local HTTP
 * server answers /7.html with whatever the test puts in page. run executes a task, waits for it
 * and idles the main looper so callbacks fire before the assertions. Results from every callback
 * land in one list, in order.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's thread.
     */
    private volatile String page;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // MetadataTask asks for /7.html on the stream's host; any other path gets a 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @SafeVarargs
    private <P> void run(AsyncTask<P, Void, ?> task, P... param) throws Exception {
        // Waits up to 20 s for the background work, then idles the main looper so the result
        // callback runs.
        task.execute(param).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final MetadataTask.ItemCallback itemCallback = new MetadataTask.ItemCallback() {
        @Override
        public void onItemInfo(ItemInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @Test
    public void metadataTaskReadsTheStreamStatusPage() throws Exception {
        // Six comma-separated numbers followed by the name, which may hold commas itself; the
        // numbers fill the fields in the order checked below.
        page = "<html><head></head><BODY>12,1,30,100,9,128,Band - Song, live</BODY></html>";
        run(new MetadataTask(info -> results.add(info)), streamUri());
        ItemInfo info = (ItemInfo) results.get(0);
        assertArrayEquals(new int[] {12, 1, 30, 100, 9, 128}, new int[] {info.currentListeners,
                info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Band - Song, live", info.getName());
    }

    @Test
    public void metadataTaskReportsABadPageOrAnUnreachableServer() throws Exception {
        page = "<html><body>not a status page</body></html>";
        run(new MetadataTask(info -> results.add(info)), streamUri());
        run(new MetadataTask(itemCallback), streamUri());
        // The URI is taken while the server still holds its port.
        String uri = streamUri();
        server.stop(0);
        run(new MetadataTask(itemCallback), uri);
        // Five results: the plain callback gets null for the bad page; the item callback gets an
        // error and then null, code -3 for the bad page and -1 for the unreachable server.
        assertEquals(5, results.size());
        assertNull(results.get(0));
        assertEquals(uri + " -3", results.get(1));
        assertNull(results.get(2));
        assertEquals(uri + " -1", results.get(3));
        assertNull(results.get(4));
    }

    @Test
    public void assetInfoTaskReadsABundledFilesBitrateAndTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = "audio/audio593967_1.wav";
        // The cast chooses the constructor: the first callback gets the ItemInfo with bitrate, the
        // second gets TrackInfo tags.
        run(new AssetInfoTask((InfoTaskCallback) info -> results.add(info)), context.getAssets().openFd(path));
        run(new AssetInfoTask((ResultCallback) info -> results.add(info)), context.getAssets().openFd(path));
        assertEquals(128, ((ItemInfo) results.get(0)).bitrate);
        TrackInfo tags = (TrackInfo) results.get(1);
        assertArrayEquals(new String[] {"Test Engine", "Tones 1", "2024"},
                new String[] {tags.artist, tags.album, tags.year});
    }

    @Test
    public void aFileWithoutTagsGivesNoTrackInfo() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/audio593967_1.wav")) {
            byte[] bytes = in.readAllBytes();
            // Everything but the 80-byte LIST chunk that follows the fmt chunk.
            wav.write(bytes, 0, 36);
            wav.write(bytes, 116, bytes.length - 116);
        }
        // With no LIST chunk the reader returns null, not empty tags.
        assertNull(TrackInfo.read(new ByteArrayInputStream(wav.toByteArray())));
    }
}
