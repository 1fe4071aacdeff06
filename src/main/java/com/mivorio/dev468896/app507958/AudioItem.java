/*
 * Parcelable record of one track: where it lives (uri), what kind of source it is (TrackType), and
 * the text fields the screens show. Its predicates sort the source into remote (a stream or a
 * remote file), asset, local file, resource (an asset, or an android.resource or content uri) and
 * downloadable (remote files only). Two items count as the same track when their trackType matches
 * and their uri is non-null and equal; every other field is ignored. The Parcel constructor must
 * read fields in the same order writeToParcel writes them.
 */
package com.mivorio.dev468896.app507958;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: where it is played from (uri and trackType) and what the screens show.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum TrackType {
        /**
         * Only STREAM counts as live. REMOTE_FILE is remote too, but it is the only kind
         * isDownloadable accepts.
         */
        STREAM, ASSET, REMOTE_FILE, LOCAL_FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date as given by the feed (DateParser reads it). */
    public String date;
    /** Length in seconds, 0 if not known. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Reads in exactly the order writeToParcel writes: uri, title, description, artist, album,
     * year, date, duration, then the trackType name.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        // valueOf throws for a name the enum does not hold.
        trackType = TrackType.valueOf(in.readString());
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        // Two empty() items count as the same track in isSameAs, because both have LOCAL_FILE and
        // an equal empty uri.
        return new AudioItem("", "", "", TrackType.LOCAL_FILE);
    }

    public boolean isRemote() {
        return trackType == TrackType.STREAM || trackType == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /** Shipped with the app or served by a content provider, so played directly. */
    public boolean isResource() {
        return isAsset() || (uri != null && (uri.startsWith("android.resource:") || uri.startsWith("content:")));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even against the same object; areSame covers that case
        // with a == b.
        return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also makes two nulls the same, while a null and a non-null item never are.
        return a == b || (a != null && a.isSameAs(b));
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
        dest.writeString(date);
        dest.writeInt(duration);
        // The type is stored by name, so it must not be null here, and the reader maps it back
        // with valueOf.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
