package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.Environment;

/**
 * Whether tracks may be downloaded into the cache.
 */
public final class DownloadPrefs {
    /**
     * The cache folder is on external storage, so downloads need that storage mounted.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
