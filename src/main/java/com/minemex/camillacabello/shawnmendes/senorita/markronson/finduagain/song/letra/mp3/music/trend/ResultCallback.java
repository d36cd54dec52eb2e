package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * The same interface as MetadataLoader.ResultCallback, under the name the Audio551935 screen
 * uses.
 */
public interface ResultCallback extends MetadataLoader.ResultCallback {
}
