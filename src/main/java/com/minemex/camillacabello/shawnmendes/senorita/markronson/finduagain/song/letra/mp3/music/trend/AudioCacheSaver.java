package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map that {@link AudioCacheService#getCache} holds under EXTRA_FILENAME to the file of
 * that name in the app's files directory, and broadcasts SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must show a notification at once. Each such
     * service passes its own id, so that one stopping does not take down another's notification.
     */
    static void showWorkNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showWorkNotification(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            }
            catch (InterruptedIOException e) {
                result = BROADCAST_CANCELLED;
            }
            catch (IOException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
