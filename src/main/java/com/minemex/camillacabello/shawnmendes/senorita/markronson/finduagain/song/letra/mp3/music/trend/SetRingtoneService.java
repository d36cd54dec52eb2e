/*
 * Makes a track the default sound of one kind, one intent at a time on the IntentService's worker
 * thread. onHandleIntent calls copy, which picks the public folder through directoryFor and writes
 * the asset or downloaded bytes there. It then calls register, which enters that file in
 * MediaStore under the type's flag, and finally sets the default and reads it back. Any
 * IOException or RuntimeException on the way reports ERROR, as a failed read-back does.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset from
 * the playlist's folder, or a remote file, which is downloaded) is copied into the public
 * Ringtones, Notifications or Alarms folder and registered with MediaStore as that kind of sound.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  private static final String TAG = "SetRingtoneService";
  private static final String PREFIX =
      "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.SetRingtoneService.";
  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean set = false;
    try {
      // An intent without the type extra sets the ringtone; any value other than the three types
      // fails in directoryFor and reports ERROR.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      // A missing item leads to a NullPointerException in copy, which the catch below turns into
      // ERROR.
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      File copy = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
      // Without a title the copy's file name is used, such as song.mp3 for a uri ending in
      // /song.mp3.
      Uri sound = register(copy, item.title != null ? item.title : copy.getName(), type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      // The platform skips a sound it cannot read back, so the default is checked.
      set = sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Could not set the sound", e);
    }
    // Sent after the catch, so each intent ends in exactly one of the two actions.
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
  }

  /** Copies the track into the public folder for sounds of the type; returns the copy. */
  private File copy(AudioItem item, String folder, int type) throws IOException {
    // A live stream is refused before any folder or connection is touched.
    if (item.source.isLiveStream()) {
      throw new IOException("A live stream has no end to copy: " + item.uri);
    }
    String name = Uri.parse(item.uri).getLastPathSegment();
    File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
    // Reads as name == null || (folder missing && cannot be made); an existing folder is used as
    // is, and a uri with no path segment is refused.
    if (name == null || !directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("No place for " + item.uri + " in " + directory);
    }
    File file = new File(directory, name);
    HttpURLConnection connection = null;
    InputStream in;
    if (item.isAsset()) {
      in = getAssets().open(item.assetPath(folder));
    } else {
      // A uri of a scheme other than http or https fails this cast, a RuntimeException that ends
      // in ERROR; each timeout bounds a dead host to 10000 ms.
      connection = (HttpURLConnection) new URL(item.uri).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        // The finally below is not reached yet, so the connection is closed here before throwing.
        connection.disconnect();
        throw new IOException("HTTP " + status + " for " + item.uri);
      }
      in = connection.getInputStream();
    }
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // A partly written copy is removed so no truncated sound stays in the folder; the error then
      // goes on to onHandleIntent.
      file.delete();
      throw e;
    } finally {
      in.close();
      if (connection != null) {
        connection.disconnect();
      }
    }
    return file;
  }

  /** Adds the file to MediaStore as a sound of the type, replacing an earlier entry for it. */
  private Uri register(File file, String title, int type) {
    String path = file.getAbsolutePath();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // Removes any earlier row for the same path, so setting the same track twice leaves one entry.
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, title);
    // guessContentTypeFromName goes by the extension; when it knows none, audio/mpeg is stored.
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    // Exactly one of the three flags is true, the one matching type; IS_MUSIC is always cleared.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri sound = getContentResolver().insert(table, values);
    if (sound == null) {
      throw new IllegalStateException("MediaStore did not take " + path);
    }
    return sound;
  }

  /**
   * Runs before anything is written, so an unknown type throws IllegalArgumentException early,
   * which onHandleIntent reports as ERROR.
   */
  private static String directoryFor(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        throw new IllegalArgumentException("Unknown sound type " + type);
    }
  }
}
