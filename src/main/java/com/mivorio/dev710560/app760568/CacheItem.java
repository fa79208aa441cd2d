/*
 * Holds one URI's cache record as plain mutable fields that AudioCacheMap reads, writes and
 * serialises.
 */
package com.mivorio.dev710560.app760568;

/**
 * The cache record of one URI: where its file goes, whether the file is downloaded, and its
 * download or playback state and position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * This is the shared fallback for unknown URIs; changing its fields would change it for every
     * caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
