/*
 * Saves one registered map per intent. The registry is read on the worker thread, so the file gets
 * the map's state at that moment.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Intent;
import android.os.Bundle;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files:
 * SAVED, ERROR (no map, or a write that fails) or CANCELLED, each with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        // A nonzero id makes the worker post a foreground notification when it starts.
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_FILENAME, filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map, the result is ERROR and the file is not touched.
        broadcast((map != null) ? save(filename, map) : "ERROR", extras);
    }
}
