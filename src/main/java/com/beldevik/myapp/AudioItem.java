/*
 * Holds one track's URI, display text and optional tags, and passes between components as a
 * Parcelable. Playback identity goes by matches, which compares type, URI, title and description
 * but ignores artist, album and year. writeToParcel and CREATOR must keep the same field order,
 * with the type carried as its enum name.
 */
package com.beldevik.myapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the token in the screen's track_types array.
 */
public class AudioItem implements Parcelable {

    enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * Trims and upper-cases with Locale.US, so " stream" becomes STREAM on any device locale;
         * an unknown token throws IllegalArgumentException from valueOf.
         */
        static TrackType fromToken(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every call to empty() returns this one shared object, so a change to its fields is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the same instance, two nulls included; otherwise a must be non-null and match b.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as a null string and read back as null; any other name goes back
        // through valueOf.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
