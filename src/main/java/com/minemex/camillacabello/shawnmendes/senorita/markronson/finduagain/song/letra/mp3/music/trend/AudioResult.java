package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * What MetadataLoader reports: the stream status of TrackMetadata under the name most screens
 * use.
 */
public class AudioResult extends TrackMetadata {
    private static final AudioResult EMPTY = new AudioResult();

    public static AudioResult empty() {
        return EMPTY;
    }
}
