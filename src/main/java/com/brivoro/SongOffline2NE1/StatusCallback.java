/*
 * AudioCacheMap.setStatus calls it after releasing the map's lock, and only when the status
 * actually differs.
 */
package com.brivoro.SongOffline2NE1;

/**
 * Told of every status change of an AudioCacheMap's items.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
