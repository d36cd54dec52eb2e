package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote track's tags over HTTP (see TrackInfo.read; only the tag is downloaded) and
 * hands them, or null, to the callback on the main thread.
 */
public class RemoteInfoLoader extends BaseTrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public RemoteInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = open(new URL(urls[0]));

            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object trackInfo) {
        callback.onTrackInfo((TrackInfo) trackInfo);
    }
}
