/*
 * Checks the three track-info tasks against a loopback HTTP server that plays the stream and file
 * hosts. MetadataLoader turns a stream's status page into TrackMetadata, and AssetInfoLoader and
 * RemoteInfoLoader read tags from a bundled asset or a remote file. run executes a task, waits for
 * its background work, then idles the main looper so the callback fires. Every callback appends to
 * calls, and each test compares that list.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info loaders as the screens run them: executed on the main thread, reporting through
 * their callbacks once the main looper runs the posted result. A local server is the stream host
 * and the file host.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    private HttpServer server;
    /**
     * Loopback URL with the server's chosen port and no trailing slash; it still names the port
     * after the server stops.
     */
    private String base;
    /** What the callbacks received, in order. */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataLoader.ResultCallback resultCallback = new MetadataLoader.ResultCallback() {
        @Override
        public void onResult(TrackMetadata result) {
            calls.add(result);
        }

        @Override
        public void onError(String streamUrl, int code) {
            // Errors are recorded as "<streamUrl> <code>", e.g. base + "/stream -1", so one list
            // can be compared whole.
            calls.add(streamUrl + " " + code);
        }
    };

    private final TrackInfoCallback infoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * HttpServer refuses a second context on the same path, so a test that changes a path's reply
     * must first remove the old one.
     */
    private void serve(String path, final int status, final byte[] body) {
        server.createContext(path, exchange -> {
            // An empty body is sent with length -1, meaning no body at all.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @SafeVarargs
    private final <P> void run(BaseTrackInfoTask<P> task, P... params) throws Exception {
        // get waits for the background step, up to 10 seconds; the result is then posted to the
        // main looper, which the idle runs.
        AsyncTask<P, Void, Object> running = task.execute(params);
        running.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageBecomesTrackMetadata() throws Exception {
        // The loader was given the stream URL, yet the page is served at /7.html on the same host;
        // the passing test shows the loader fetches it there.
        serve("/7.html", 200, "<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8"));

        run(new MetadataLoader(resultCallback), base + "/;stream.mp3");

        assertEquals(1, calls.size());
        TrackMetadata result = (TrackMetadata) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The first six comma-separated numbers fill the counts and bitrate; the rest, commas
        // included, is the description.
        assertEquals("Artist - Song, Live", result.getDescription());
    }

    /**
     * A page that is no status page is -1 and an HTTP error status is -3, both with the stream
     * URL that the screens keep; then the empty result ends the progress dialog.
     */
    @Test
    public void badPageReachesOnErrorWithItsCode() throws Exception {
        // Six fields with no description text gives code -1.
        serve("/7.html", 200, "<html><body>12,1,40,500,9,128</body></html>".getBytes("UTF-8"));
        run(new MetadataLoader(resultCallback), base + "/stream");

        server.removeContext("/7.html");
        // The old context is removed first; a 404 here gives code -3.
        serve("/7.html", 404, new byte[0]);
        run(new MetadataLoader(resultCallback), base + "/stream");

        // Each error is followed by an empty TrackMetadata result, in the order the callbacks ran.
        assertEquals(Arrays.asList(base + "/stream -1", TrackMetadata.empty(), base + "/stream -3", TrackMetadata.empty()), calls);
    }

    @Test
    public void unreachableHostReachesOnError() throws Exception {
        // With the server stopped, the connection is refused, which gives code -2.
        server.stop(0);

        run(new MetadataLoader(resultCallback), base + "/stream");

        assertEquals(Arrays.asList(base + "/stream -2", TrackMetadata.empty()), calls);
    }

    @Test
    public void tagsComeBackFromBundledAssetAndRemoteFile() throws Exception {
        // The asset loader takes an AssetFileDescriptor, not a path.
        run(new AssetInfoLoader(infoCallback), RuntimeEnvironment.getApplication().getAssets().openFd("audio/first_song.mp3"));
        // An ID3v2.4 tag: syncsafe frame sizes, UTF-8 text, the year inside TDRC's timestamp.
        serve("/song.mp3", 200, id3v24(frame("TPE1", "Remote Artist"), frame("TALB", "Remote Album"), frame("TDRC", "2021-03-04")));
        run(new RemoteInfoLoader(infoCallback), base + "/song.mp3");

        assertEquals(2, calls.size());
        TrackInfo bundled = (TrackInfo) calls.get(0);
        TrackInfo remote = (TrackInfo) calls.get(1);
        assertArrayEquals(new String[]{"Bundled Artist", "Bundled Album", "2019"}, new String[]{bundled.artist, bundled.album, bundled.year});
        assertArrayEquals(new String[]{"Remote Artist", "Remote Album", "2021"}, new String[]{remote.artist, remote.album, remote.year});
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        byte[] song = asset("audio/second_song.mp3");
        // The tag size is four 7-bit bytes after the 10-byte header, e.g. 0,0,1,2 gives 10 + 128 +
        // 2 = 140 as the first audio byte.
        int tagEnd = 10 + (song[6] << 21 | song[7] << 14 | song[8] << 7 | song[9]);
        serve("/untagged.mp3", 200, Arrays.copyOfRange(song, tagEnd, song.length));

        run(new RemoteInfoLoader(infoCallback), base + "/untagged.mp3");

        // A file without a tag still calls back, once, with null.
        assertEquals(Arrays.asList((Object) null), calls);
    }

    private static byte[] frame(String id, String text) throws Exception {
        byte[] value = text.getBytes("UTF-8");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(id.getBytes("ISO-8859-1"));
        // Four size bytes with only the last one set, counting the encoding byte as well as the
        // text: "Remote Artist" gives 14. After them come two zero flag bytes and encoding byte 3.
        // Text of 127 or more bytes would not fit this one byte.
        frame.write(new byte[]{0, 0, 0, (byte) (value.length + 1), 0, 0, 3});
        frame.write(value);
        return frame.toByteArray();
    }

    private static byte[] id3v24(byte[]... frames) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        int size = 0;
        for (byte[] frame : frames) {
            size += frame.length;
        }
        // The header splits the frames' total size into two 7-bit bytes, e.g. 300 gives 2 and 44;
        // this holds sizes below 16384.
        tag.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        for (byte[] frame : frames) {
            tag.write(frame);
        }
        // Sixty-four zero bytes follow the frames, outside the size the header declares.
        tag.write(new byte[64]);
        return tag.toByteArray();
    }
}
