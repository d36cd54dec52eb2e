package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled track's tags (see TrackInfo.read) and hands them, or null, to the callback on
 * the main thread.
 */
public class AssetInfoLoader extends BaseTrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object trackInfo) {
        callback.onTrackInfo((TrackInfo) trackInfo);
    }
}
