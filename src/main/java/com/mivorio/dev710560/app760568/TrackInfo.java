/*
 * Holds either listener counts and bitrate for a stream or tag fields for a file, filled in by
 * whichever task produced it; fields that do not apply keep their defaults.
 */
package com.mivorio.dev710560.app760568;

/**
 * What a track-info task found: a live stream's status (from its SHOUTcast status page) or a
 * file's tags.
 */
public class TrackInfo {
    /**
     * A shared instance with every field at its default, which callers test with == rather than by
     * content.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** not 0 while the stream's source is on the air */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private and starting as "", so code outside the package reads it only through
     * getStreamTitle.
     */
    String streamTitle = "";

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /**
     * The one empty result, compared by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song the stream plays now; "" when unknown.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
