package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * Receives the tags AssetInfoLoader or RemoteInfoLoader read, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the file's tags, or null when it has none or cannot be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
