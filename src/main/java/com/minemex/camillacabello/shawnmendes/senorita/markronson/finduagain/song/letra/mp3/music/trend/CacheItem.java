package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache folder, whether that
 * file is in the cache (pinned), its state and its number (a priority or playback position).
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int number;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.pinned = pinned;
        item.state = state;
        item.number = number;
        return item;
    }
}
