/*
 * Declares the cache operations a bound client calls. The tests pass one string both as key and as
 * download URI, so fromUri and key name the same kind of value.
 */
package com.brivoro.SongOffline2NE1;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the clients that bind to it.
 */
public interface AudioCacheController {

    boolean deleteCached(String fromUri);

    /**
     * In the tests, false comes back when there is no active network, and no worker is started
     * then.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfAbsent(String fromUri);

    CacheItem getCacheItem(String key);

    String getCachePath();

    String getCachePathFor(String key);

    String getFileNameFor(String key);

    boolean hasCacheEntry(String key);

    boolean isCached(String key);

    void setCacheFlag(String fromUri, boolean downloaded);

    void setCacheProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);
}
