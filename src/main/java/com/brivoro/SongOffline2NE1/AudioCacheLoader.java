/*
 * Runs one load per intent on the worker thread. The cancel check sits between parsing and
 * publishing, so a stopped service never gets a map registered, though the whole file is still
 * read first.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files and registers its map with AudioCacheService before it
 * sends LOADED. FILE_NOT_FOUND, ERROR and CANCELLED tell the other outcomes; each result carries
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    static final String EXTRA_MERGE_AND_DELETE = "com.brivoro.SongOffline2NE1.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // Id 0 means it runs as a plain started service, with no foreground notification.
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_FILENAME, filename);
        // The flag is only carried into the result; nothing in this class acts on it. It defaults
        // to false when absent.
        extras.putBoolean(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.readFrom(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, extras);
    }
}
