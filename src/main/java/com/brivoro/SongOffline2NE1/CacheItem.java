/*
 * The defaults describe an unknown key: empty path, not downloaded, progress 0, READY. empty()
 * returns a new item on each call, so changing it affects no map.
 */
package com.brivoro.SongOffline2NE1;

/**
 * One entry of an AudioCacheMap: where a download's file lives, whether it is downloaded, its
 * progress and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
