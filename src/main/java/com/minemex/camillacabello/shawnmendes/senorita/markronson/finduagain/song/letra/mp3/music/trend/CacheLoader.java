package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * Something that holds audio cache entries and reports their changes.
 */
public interface CacheLoader {
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
