package com.brivoro.SongOffline2NE1;

/**
 * Keeps the service and path, but ignores whether the merged file was actually removed.
 */
final class MergedCacheRemovalCallback implements FileRemovalTask.FileRemovalCallback {
    final AudioCacheService service;
    final String absolutePath;

    MergedCacheRemovalCallback(AudioCacheService service, String path) {
        this.service = service;
        this.absolutePath = path;
    }

    @Override
    public final void onFileRemoved(boolean success) {
        // the removal result of a merged cache file is ignored
    }
}
