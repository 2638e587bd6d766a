/*
 * Holds one playlist track's uri, text fields and Source, with identity decided by uri alone. The
 * object travels between components as a Parcelable, so writeToParcel and CREATOR must keep the
 * same field order: uri, title, artist, album, year, description, then the source's enum name.
 */
package com.TalmeMex.goodapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; built from the track-type strings asset, file, stream and live.
     */
    public enum Source {
        ASSET, FILE, STREAM, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance is returned by empty(), so callers all get the same object and a change
     * to its public fields is seen by every one of them.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.STREAM);

    /** Asset path (relative to the playlist folder) or absolute URL. */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns false when a is null and otherwise delegates to isSameAs, so two null items do not
     * count as the same.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(final AudioItem other) {
        // Compares uri only; an item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isStream() {
        // True for every source except ASSET, including FILE.
        return source != Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The constructor takes uri and then title in argument order, which matches the first
            // two writes.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // Turns the enum name written by writeToParcel back into a Source with valueOf.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
