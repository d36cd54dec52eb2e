package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A file's own tags. A missing tag is an empty string.
 */
public class TrackInfo {
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2.3 or v2.4 tag at the start of an MP3: TPE1, TALB, and TYER (v2.3) or the
     * year of TDRC (v2.4). Returns null when the stream has no such tag or none of those frames.
     * Only the tag's bytes are read.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];

        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return null;
        }

        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;

        // An extended header's size counts itself in v2.4 (syncsafe) but not in v2.3.
        if ((header[5] & 0x40) != 0) {
            pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
        }

        String artist = "";
        String album = "";
        String year = "";

        while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            int start = pos + 10;

            if (size < 1 || size > tag.length - start) {
                break;
            }

            if ("TPE1".equals(id)) {
                artist = text(tag, start, size);
            } else if ("TALB".equals(id)) {
                album = text(tag, start, size);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                year = text(tag, start, size);
                year = year.length() > 4 ? year.substring(0, 4) : year;
            }

            pos = start + size;
        }

        return artist.isEmpty() && album.isEmpty() && year.isEmpty() ? null : new TrackInfo(artist, album, year);
    }

    /**
     * A text frame: an encoding byte, then the text. Of a v2.4 list of values, the first.
     */
    private static String text(byte[] tag, int start, int size) {
        int encoding = tag[start];

        if (encoding < 0 || encoding >= CHARSETS.length) {
            return "";
        }

        String text = new String(tag, start + 1, size - 1, Charset.forName(CHARSETS[encoding]));
        int end = text.indexOf('\u0000');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }
}
