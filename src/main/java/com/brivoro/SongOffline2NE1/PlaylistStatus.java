/*
 * Values are grouped by job, with UNKNOWN first. Unlike loading and expanding, saving has no
 * cancelled value.
 */
package com.brivoro.SongOffline2NE1;

/**
 * The last status of the playlist manager's jobs, as readStatus() reads it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
