package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only (not Serializable), so putExtra(String, item) stays
 * unambiguous.
 */
public class AudioItem implements Parcelable {
    /**
     * Where the track comes from. The names are the type tokens of the screens' track arrays
     * (asset, file, stream, playlist), upper-cased.
     */
    public enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Source fromToken(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** An asset's file name inside the playlist's folder, or the URL of anything else. */
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item with no URI, so it is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    /** Either item may be null; a null item is the same track as nothing. */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && first.isSameTrack(second);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** An asset's path in the assets: under folder, unless folder is null or empty. */
    public String assetPath(String folder) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** Anything that is not bundled is fetched from its URL. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** A remote file can be downloaded into the cache; a stream or an asset cannot. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
