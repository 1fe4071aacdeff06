package com.mivorio.dev468896.app507958;

/**
 * What the track-info tasks found out about a track: for a live stream the server status from its
 * SHOUTcast status page (online, listeners, bitrate, current song), for a file its tags.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream server reports the stream as up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle = "";

    /** Tags of a file; null when the file has none. */
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The one "nothing found" value; screens compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song the stream is playing now, "" if the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
