package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist's tracks with MediaPlayer. */
public class AudioService extends Service {
    /** Sent by name in the STATE extra, so the names keep this exact case. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
