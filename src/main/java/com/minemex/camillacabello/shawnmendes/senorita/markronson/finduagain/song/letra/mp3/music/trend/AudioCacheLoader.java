/*
 * IntentService that loads one saved cache index per request on its worker thread and reports the
 * outcome by a local broadcast whose action is one of the four BROADCAST_ constants.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache index named by EXTRA_FILENAME from the app's files directory and registers the
 * map under that name with {@link AudioCacheService#putCache}. Each result is broadcast with the
 * file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Receivers tell the outcomes apart by action alone, because the report carries only the file
     * name and the merge flag.
     */
    static final String BROADCAST_LOADED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // The name is resolved inside the app's private files directory. A missing file is
            // reported as an outcome of its own, not as an error.
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                AudioCacheService.putCache(fileName, AudioCacheMap.load(file, AudioCacheService.cacheCapacity()));
                result = BROADCAST_LOADED;
            }
            else {
                result = BROADCAST_FILE_NOT_FOUND;
            }
        }
        catch (InterruptedIOException e) {
            // An interrupted read counts as cancelled; this catch has to stay ahead of the
            // IOException one, since InterruptedIOException extends IOException.
            result = BROADCAST_CANCELLED;
        }
        catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from AudioCacheMap.load when a stored state name is
            // not a CacheState; putCache is then never reached.
            result = BROADCAST_ERROR;
        }
        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The request's flag is passed back unchanged, as false when the request did not set it.
        report.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
