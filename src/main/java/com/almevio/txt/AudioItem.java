/*
 * Describes one playlist track with a fixed identity (uri, title, description, type) and mutable
 * artist, album and year tags, and can be passed through a Parcel. The constructor turns null
 * strings into "" and works out the type from the uri when none is given. Identity checks compare
 * uri, type and title only. TrackType maps each kind to the string used in resource arrays and
 * parses those strings back.
 */
package com.almevio.txt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    /** Cache key, stream address, or asset name relative to Playlist.folder. */
    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.fromString(null, this.uri);
    }

    /** The shared empty item; it is never the same as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // PODCAST_FEED passes none of these three tests.
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        // Live streams count as remote but cannot be downloaded.
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored, so items that differ only in artist or album are the
        // same, while a different title makes them differ.
        return other != null && uri.equals(other.uri) && type == other.type && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same; one null and one item do not.
            return a == b;
        }
        return a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the order of reads in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order of the writes;
            // the type is restored with valueOf on its name, not with fromString.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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

    /**
     * Kind of a track; the strings are those of the track-type arrays.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE_FILE("remote"), LIVE_STREAM("stream"), PODCAST_FEED("podcast");

        private final String resourceString;

        TrackType(String resourceString) {
            this.resourceString = resourceString;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Package-private; gives the string this kind has in the track-type arrays.
         */
        String getResourceString() {
            return resourceString;
        }

        /** Case-insensitive; a blank or unknown type is REMOTE_FILE for an http(s) file, else ASSET. */
        static TrackType fromString(String type, String file) {
            if (type != null) {
                // Trimmed before comparing, so " Stream " gives LIVE_STREAM.
                String t = type.trim();
                for (TrackType tt : values()) {
                    if (tt.resourceString.equalsIgnoreCase(t)) {
                        return tt;
                    }
                }
            }
            String f = file != null ? file.trim().toLowerCase(java.util.Locale.US) : "";
            return f.startsWith("http://") || f.startsWith("https://") ? REMOTE_FILE : ASSET;
        }
    }
}
