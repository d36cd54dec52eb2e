/*
 * Checks the service that turns an audio item into a default ringtone, notification or alarm
 * sound. Each request copies the bundled asset or downloads the remote file into the matching
 * public folder, then inserts a MediaStore row and sets the default. It ends with a RINGTONE_SET
 * or ERROR local broadcast. MediaHost stands in as the MediaStore provider and keeps every
 * inserted row; replies collects the broadcast actions in order.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Body served for /remote_song.mp3; the downloaded copy must equal these bytes exactly.
   */
  private static final byte[] SONG = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
  /**
   * Prefix shared by the service's extra keys and its broadcast actions.
   */
  private static final String P = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.";

  /** The host's MediaStore: it keeps the rows the app adds. */
  public static class MediaHost extends ContentProvider {
    /**
     * Inserted rows in insert order; the index in this list is the returned id minus one.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return "audio/mpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // The id is the row count after adding, so the first insert in a test gets id 1 and the
      // third gets id 3; the tests expect exactly these URIs.
      return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> replies = new ArrayList<>();
  private MediaHost media;

  @Before
  public void setUp() {
    // Registered under MediaStore.AUTHORITY, so resolver calls on MediaStore URIs reach this
    // provider instead of Robolectric's default.
    media = Robolectric.buildContentProvider(MediaHost.class).create(MediaStore.AUTHORITY).get();
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // Only the action is kept; the tests check which outcome happened and how many times.
        replies.add(intent.getAction());
      }
    }, filter);
  }

  /** Starts the service as the screens do. */
  private void request(AudioItem item, String folder, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", folder);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    // Handled synchronously on the test thread; idling the main looper then delivers the local
    // broadcast to the receiver.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void anAssetBecomesEachKindOfDefaultSound() throws Exception {
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM};
    String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
        Environment.DIRECTORY_ALARMS};
    // The three requests share one provider, so row i and id i + 1 belong to the i-th request.
    for (int i = 0; i < types.length; i++) {
      request(new AudioItem("first_song.mp3", "First Song", "", AudioItem.Source.ASSET), "audio",
          types[i]);
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
      assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
          sound);
      File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
          "first_song.mp3");
      assertArrayEquals(read(context.getAssets().open("audio/first_song.mp3")),
          Files.readAllBytes(copy.toPath()));
      ContentValues row = media.rows.get(i);
      assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
      assertEquals("First Song", row.getAsString(MediaStore.MediaColumns.TITLE));
      // IS_ALARM must be true for the alarm type and false for the other two.
      assertEquals(types[i] == RingtoneManager.TYPE_ALARM,
          row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }
    assertEquals(3, replies.size());
    assertEquals(P + "RINGTONE_SET", replies.get(2));
  }

  @Test
  public void aRemoteTrackIsDownloadedAndSet() throws Exception {
    // The server is stopped in finally even when the request throws, since it holds a bound port.
    HttpServer server = serve();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_song.mp3";
      request(new AudioItem(url, "Remote Song", "", AudioItem.Source.FILE), "audio",
          RingtoneManager.TYPE_NOTIFICATION);
    } finally {
      server.stop(0);
    }
    File copy = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_NOTIFICATIONS), "remote_song.mp3");
    assertArrayEquals(SONG, Files.readAllBytes(copy.toPath()));
    // Id 1 because this is the first insert into this test's provider.
    assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(P + "RINGTONE_SET", replies.get(0));
  }

  @Test
  public void anItemThatCannotBeReadBroadcastsError() throws Exception {
    HttpServer server = serve();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // Three failure paths: an asset that does not exist, a 404 from the host, and a STREAM item.
      // Each must send ERROR and add no row.
      request(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET), "audio",
          RingtoneManager.TYPE_ALARM);
      request(new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.Source.FILE), "audio",
          RingtoneManager.TYPE_ALARM);
      // A live stream is refused even where its URL could be read.
      request(new AudioItem(base + "/remote_song.mp3", "Radio", "", AudioItem.Source.STREAM), "audio",
          RingtoneManager.TYPE_ALARM);
    } finally {
      server.stop(0);
    }
    assertEquals(3, replies.size());
    for (String reply : replies) {
      assertEquals(P + "ERROR", reply);
    }
    assertTrue(media.rows.isEmpty());
    // The alarm default stays unset, so no failure path reached the setting step.
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }

  /** A media host on loopback: /remote_song.mp3 gives SONG; anything else is 404. */
  private static HttpServer serve() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Exact path match; any other path, including /gone.mp3, gets a bare 404.
      boolean found = exchange.getRequestURI().getPath().equals("/remote_song.mp3");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
      if (found) {
        OutputStream out = exchange.getResponseBody();
        out.write(SONG);
        out.close();
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * Reads to end of stream and closes the input, so callers pass a freshly opened stream.
   */
  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
