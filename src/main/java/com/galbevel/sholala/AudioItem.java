/*
 * An item's identity is the pair of source and uri, which isSameTrack compares; the title and tag
 * fields play no part. Only uri, title, description and source come from the constructor, and the
 * tag fields, pubDate and duration are set afterwards. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.galbevel.sholala;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /** What a track is, as named in a screen's track_types array. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a web server. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A podcast feed (RSS 2.0), expanded into its episodes. */
        FEED;

        /**
         * Only LIVE_STREAM counts as live; AudioListScreen uses this to choose the stream lookup
         * for track info.
         */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One instance is returned by every empty() call, so a change to its public fields shows up
     * for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public int duration;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** Stands in where there is no item; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * Only ASSET counts as local.
     */
    public boolean isLocal() {
        return isAsset();
    }

    public boolean isRemote() {
        return source == TrackType.REMOTE;
    }

    public boolean isLiveStream() {
        return source == TrackType.LIVE_STREAM;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** Whether the uri is a web address, which a shared text then carries. */
    public boolean hasWebLink() {
        return isRemote() || isLiveStream();
    }

    /**
     * Only the uri is checked: a null or empty uri cannot be played, whatever the title says.
     */
    public boolean isUnplayable() {
        return uri == null || uri.length() == 0;
    }

    /**
     * Both source and uri must match, so two items with a null uri are never the same track, even
     * when they match in every other field.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    /**
     * The same reference, including two nulls, counts as the same track. Otherwise a must be
     * non-null and match by isSameTrack, so areSameTrack(x, x) is true even when x has a null uri.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // source must not be null, since its name is written last.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings fill uri, title
            // and description in write order. source is set from its name below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // valueOf throws IllegalArgumentException when the name is not a TrackType constant.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
