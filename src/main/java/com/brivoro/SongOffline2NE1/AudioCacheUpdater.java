/*
 * Handles only SET_DOWNLOADED. It prefers the map the service has registered for the file, so the
 * in-memory state is updated and saved; otherwise it reads the file itself, or starts a new empty
 * map when the file does not exist. The path, flag and status are set in that order, then the
 * whole map is written back. The result extras echo the autoplay pair to whoever handles the
 * result.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Intent;
import android.os.Bundle;

import com.brivoro.SongOffline2NE1.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in that file's registered map, else in the file's own, and the file is
 * written. SAVED, ERROR or CANCELLED, each with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    static final String ACTION_SET_DOWNLOADED = "com.brivoro.SongOffline2NE1.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.brivoro.SongOffline2NE1.extra.KEY";
    static final String EXTRA_PATH = "com.brivoro.SongOffline2NE1.extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        // The target file comes from AUDIO_CACHE_FILENAME, the extra that FileDownloader echoes,
        // not from FILENAME.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_KEY, key);
        extras.putString(EXTRA_PATH, path);
        extras.putBoolean(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        extras.putParcelable(EXTRA_AUTOPLAY_INTENT, intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not registered, so only the written file keeps the change.
                map = read(filename);
            }
            map.setCachePath(key, path);
            map.setDownloaded(key, true);
            // The map's statusCallback fires only if one is set, and a map read from the file has
            // none.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            result = save(filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, extras);
    }

    private AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the item goes into a fresh map of default size, and
            // save then creates the file.
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
