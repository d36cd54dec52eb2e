package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a download made for a cache other than the current one: SET_DOWNLOADED marks EXTRA_KEY
 * as downloaded to EXTRA_PATH in the cache file named by EXTRA_AUDIO_CACHE_FILENAME, and in the
 * map held under that name, and broadcasts SAVED (with the key, path and autoplay extras),
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showWorkNotification(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result;
        try {
            File file = getFileStreamPath(fileName);
            // A map held under the name is that cache's newest state; the file is read only when
            // none is held.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = file.exists()
                        ? AudioCacheMap.load(file, AudioCacheService.cacheCapacity())
                        : new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            result = BROADCAST_SAVED;
        }
        catch (InterruptedIOException e) {
            result = BROADCAST_CANCELLED;
        }
        catch (IOException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }
        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(AudioCacheService.EXTRA_KEY, key);
        report.putExtra(AudioCacheService.EXTRA_PATH, path);
        report.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        report.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
