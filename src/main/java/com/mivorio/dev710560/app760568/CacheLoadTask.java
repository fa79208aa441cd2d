/*
 * AudioCacheMap implements it and answers unknown URIs from a shared empty record rather than
 * adding them.
 */
package com.mivorio.dev710560.app760568;

/**
 * A store of CacheItems by URI, with their file paths, status and progress. Setting a value for a
 * URI it does not hold adds the URI.
 */
public interface CacheLoadTask {
    CacheItem getItem(String uri);

    /**
     * The directory that holds the cached files.
     */
    String getCachePath();

    /**
     * null removes the listener.
     */
    void setListener(CacheListener listener);

    void setProgress(String uri, int position);

    /**
     * Progress is set first and then status, so a listener sees both values.
     */
    void setStatusWithProgress(String uri, int position, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * True for any URI ever written, whatever its state.
     */
    boolean contains(String uri);

    /**
     * Held and downloaded.
     */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    /**
     * Where a download of the URI is written before it is complete.
     */
    String getTempPath(String uri);

    /**
     * A new path in the cache directory for the URI's file.
     */
    String createPath(String uri);
}
