package com.bribevia.starfmlanka;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist: a station's stream, a playlist link, an audio file or a bundled asset.
 */
public class AudioItem implements Parcelable {

    /**
     * What an item's uri points at. The names are the ones the station types in res use.
     */
    public enum AudioItemType {
        /** An audio file at a web or file address. */
        FILE,
        /** An audio file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A live stream. */
        STREAM,
        /** A .pls playlist that lists streams. */
        PLS,
        /** An .m3u playlist that lists streams. */
        M3U;

        public boolean isStream() {
            return this == STREAM || isPlaylist();
        }

        public boolean isPlaylist() {
            return this == PLS || this == M3U;
        }
    }

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public AudioItemType type = AudioItemType.FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", AudioItemType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioItemType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, AudioItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type != null ? type : AudioItemType.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The address without surrounding blanks and without a trailing slash, for comparing. */
    public static String normalizeUri(String uri) {
        if (uri == null) return "";
        String normalized = uri.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /** Both items exist and point at the same address. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    private boolean isWebAddress() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only a web address means something to whoever the item is shared with. */
    public boolean isUriShareable() {
        return type != AudioItemType.ASSET && isWebAddress();
    }

    /** A file at a web address can be downloaded into the cache; a stream can't. */
    public boolean isDownloadable() {
        return !type.isStream() && type != AudioItemType.ASSET && isWebAddress();
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && same(uri, other.uri) && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album) && same(year, other.year);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public String toString() {
        return title != null && !title.isEmpty() ? title : uri;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    AudioItemType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
