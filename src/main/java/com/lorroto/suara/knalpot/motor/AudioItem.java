package com.lorroto.suara.knalpot.motor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled sound file, a file to download, or a live stream, as named by
 * the track type strings "asset", "remote" and "live".
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from. */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Any type other than "asset" or "live" is a file to download. */
        static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            return "live".equals(type) ? LIVE : REMOTE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item with no uri, which matches no real track. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Source.REMOTE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** Played from the network, so its uri is worth sharing. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** The same track: both have the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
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
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
