// Stand-in for the remote media host the track lists point at (see the class comment below).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote media host that the track lists (res/values/arrays.xml) point at,
 * a SHOUTCAST-style radio server that also serves plain files. On loopback it serves:
 * <ul>
 * <li>{@code /<name>.mp3}: a file of the media folder, audio/mpeg with a Content-Length;</li>
 * <li>{@code /stream}: the live radio, the audio of {@code radio_song.mp3} sent in a loop at its
 * bitrate while the client stays connected (no Content-Length);</li>
 * <li>{@code /radio.pls}: a playlist that lists the stream on this host's own port;</li>
 * <li>{@code /7.html}: the status page {@code currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle}, from the host's own state.</li>
 * </ul>
 * Settings (system properties): {@code mediahost.port} (default 18765, for {@link #main}),
 * {@code mediahost.media} (the media folder, default {@code stubs/media} under the working
 * directory), {@code mediahost.maxlisteners} (default 32).
 */
public class MediaHost {
  public static final int DEFAULT_PORT = 18765;
  private static final String STREAM_FILE = "radio_song.mp3";
  private static final int CHUNK_MILLIS = 250;
  private static final int[] MPEG1_LAYER3_KBPS =
      {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
  private static final int[] MPEG2_LAYER3_KBPS =
      {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

  private final HttpServer server;
  private final ExecutorService executor;
  private final File media;
  private final int maxListeners;
  /** The streamed file's audio frames (its ID3 tag left out), or null when there is none. */
  private final byte[] streamAudio;
  private final int bitrate;
  private final String songTitle;
  /** The client address of each open stream connection. */
  private final List<String> listeners = new ArrayList<String>();
  private int peakListeners;
  private volatile boolean stopped;

  private MediaHost(int port) throws IOException {
    media = new File(System.getProperty("mediahost.media", "stubs/media"));
    maxListeners = Integer.getInteger("mediahost.maxlisteners", 32);
    File streamFile = new File(media, STREAM_FILE);
    byte[] song = streamFile.isFile() ? Files.readAllBytes(streamFile.toPath()) : null;
    int audioStart = song == null ? 0 : id3End(song);
    streamAudio = song == null || audioStart >= song.length
        ? null : Arrays.copyOfRange(song, audioStart, song.length);
    bitrate = streamAudio == null ? 0 : bitrate(streamAudio);
    songTitle = song == null ? "" : id3Title(song);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "MediaHost");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts a host on loopback; port 0 takes a free port, which {@link #port()} tells. */
  public static MediaHost start(int port) throws IOException {
    return new MediaHost(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    stopped = true;
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    MediaHost host = start(Integer.getInteger("mediahost.port", DEFAULT_PORT));
    System.out.println("Media host on http://localhost:" + host.port() + "/ serving "
        + host.media.getAbsolutePath());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/stream")) {
        stream(exchange);
      } else if (path.equals("/7.html")) {
        send(exchange, "text/html", ("<html><body>" + status() + "</body></html>")
            .getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/radio.pls")) {
        send(exchange, "audio/x-scpls", ("[playlist]\nFile1=http://localhost:" + port()
            + "/stream\nTitle1=Stub Radio\nLength1=-1\nNumberOfEntries=1\nVersion=2\n")
            .getBytes(StandardCharsets.UTF_8));
      } else if (path.endsWith(".mp3") && path.lastIndexOf('/') == 0
          && new File(media, path.substring(1)).isFile()) {
        send(exchange, "audio/mpeg", Files.readAllBytes(new File(media, path.substring(1)).toPath()));
      } else {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
      }
    } finally {
      exchange.close();
    }
  }

  /** Sends the whole body with its length; a HEAD request gets the headers alone. */
  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
      return;
    }
    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
    exchange.getResponseBody().write(body);
  }

  private void stream(HttpExchange exchange) throws IOException {
    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    if (streamAudio == null || !join(address)) {
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
      return;
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
      OutputStream out = exchange.getResponseBody();
      int chunk = Math.max(1, (bitrate > 0 ? bitrate : 128) * 1000 / 8 * CHUNK_MILLIS / 1000);
      for (int at = 0; !stopped; at = (at + chunk) % streamAudio.length) {
        for (int i = 0; i < chunk; i++) {
          out.write(streamAudio[(at + i) % streamAudio.length]);
        }
        out.flush();
        Thread.sleep(CHUNK_MILLIS);
      }
    } catch (IOException | InterruptedException gone) {
      // The client went away or the host stops.
    } finally {
      leave(address);
    }
  }

  private synchronized boolean join(String address) {
    if (listeners.size() >= maxListeners) {
      return false;
    }
    listeners.add(address);
    peakListeners = Math.max(peakListeners, listeners.size());
    return true;
  }

  private synchronized void leave(String address) {
    listeners.remove(address);
  }

  private synchronized String status() {
    return listeners.size() + "," + (streamAudio != null ? 1 : 0) + "," + peakListeners + ","
        + maxListeners + "," + new HashSet<String>(listeners).size() + "," + bitrate + ","
        + songTitle;
  }

  /** Where an ID3v2 tag at the start of the file ends (0 without one). */
  private static int id3End(byte[] b) {
    if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
      return 0;
    }
    return 10 + syncsafe(b, 6);
  }

  private static int syncsafe(byte[] b, int at) {
    return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7
        | (b[at + 3] & 0x7F);
  }

  /** The TIT2 text of an ID3v2.3 or v2.4 tag, or "" without one. */
  private static String id3Title(byte[] b) {
    int end = Math.min(b.length, id3End(b));
    for (int at = 10; at + 10 <= end; ) {
      String id = new String(b, at, 4, StandardCharsets.ISO_8859_1);
      int size = b[3] >= 4 ? syncsafe(b, at + 4)
          : (b[at + 4] & 0xFF) << 24 | (b[at + 5] & 0xFF) << 16 | (b[at + 6] & 0xFF) << 8
          | (b[at + 7] & 0xFF);
      if (id.charAt(0) == 0 || size <= 0 || at + 10 + size > end) {
        break;
      }
      if (id.equals("TIT2")) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        Charset charset = charsets[Math.min(b[at + 10] & 0xFF, 3)];
        return new String(b, at + 11, size - 1, charset).replace("\u0000", "");
      }
      at += 10 + size;
    }
    return "";
  }

  /** The bitrate in kbit/s in the first MPEG Layer III frame header, or 0 without one. */
  private static int bitrate(byte[] b) {
    for (int i = 0; i + 2 < b.length; i++) {
      if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
        continue;
      }
      int version = (b[i + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5, 1: reserved
      int layer = (b[i + 1] >> 1) & 3; // 1: Layer III
      int index = (b[i + 2] >> 4) & 0xF;
      if (version != 1 && layer == 1 && index != 0 && index != 15) {
        return (version == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
      }
    }
    return 0;
  }
}
