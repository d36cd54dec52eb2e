package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The base of the track-info loaders. A screen keeps the running loader in a field of this type
 * and cancels it when the progress dialog is cancelled. P is what execute takes: a URL or an
 * AssetFileDescriptor. The result reaches the loader's callback on the main thread.
 */
public abstract class BaseTrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A GET that presents itself as a browser: a SHOUTCAST server answers other clients at any
     * path with the audio stream instead of the page.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
