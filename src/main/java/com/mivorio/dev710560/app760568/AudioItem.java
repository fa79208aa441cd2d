/*
 * Describes one playable track by its URI, type and display text, and lets it pass through intents
 * and saved state as a Parcelable. The type decides how a track is handled: only URL tracks can be
 * downloaded, URL and STREAM count as remote, and ASSET tracks are opened from the app's assets.
 * Whether two items are the same track rests on the URI alone.
 */
package com.mivorio.dev710560.app760568;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: a bundled asset, a file, a remote file or a live stream, with its display tags. It
 * travels in instance state and in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types that R.array.Audio2763NN_track_types name, in lower case.
     */
    public enum TrackType {
        /** a file under the app's assets */
        ASSET,
        /** a file on the device */
        FILE,
        /** a remote file, which can be downloaded into the cache */
        URL,
        /** a live stream */
        STREAM,
        /** a remote .pls or .m3u list whose entries are live streams; the expander resolves it */
        PLAYLIST;

        /**
         * Only STREAM counts here, not PLAYLIST.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every caller of empty() gets this one object; its fields are public, so writing to them
     * would change it for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * URLs are shown to others, so their link goes into the share text.
     */
    public boolean isRemote() {
        // PLAYLIST is not counted as remote here.
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Two items are the same track when they play the same uri; the empty item matches none.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object twice, count as the same track; a null against a non-null
        // item never does.
        return a == b || (a != null && a.isSameTrack(b));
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the four reads take uri, title,
            // description and type in the order they were written.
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
}
