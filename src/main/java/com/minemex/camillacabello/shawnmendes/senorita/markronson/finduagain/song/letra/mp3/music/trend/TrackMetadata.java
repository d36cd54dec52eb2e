package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * A live stream's status as its server's status page gives it. The ints suit the %d of the
 * metadata_* strings.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Nonzero while the stream's source is connected. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String description = "";

    /**
     * The song playing now; never null, empty when unknown.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The one "no status" instance; screens compare it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
