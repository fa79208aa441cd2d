/*
 * AudioCacheMap calls it from setStatus, and only when the state actually changes.
 */
package com.mivorio.dev710560.app760568;

/**
 * Hears of every status change in a cache.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
