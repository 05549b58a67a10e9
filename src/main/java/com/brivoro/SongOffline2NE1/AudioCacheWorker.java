/*
 * Wraps IntentService so each subclass handles intents one at a time on a background thread and
 * reports through a local broadcast whose action is the prefix plus a result word. The cancelled
 * flag is set on the main thread when the service is destroyed and read by the worker thread,
 * hence volatile. Jobs poll it at their own checkpoints; nothing interrupts them.
 */
package com.brivoro.SongOffline2NE1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of the services that AudioCacheService starts: one job at a time on a worker thread,
 * each result sent as a local broadcast "com.brivoro.SongOffline2NE1.NAME.broadcast.RESULT" with
 * CATEGORY_DEFAULT. A job that the service's stop cuts short ends as CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {

    static final String EXTRA_FILENAME = "com.brivoro.SongOffline2NE1.extra.FILENAME";
    /**
     * AUDIO_CACHE_FILENAME names the cache file a download belongs to. FILENAME names the file
     * that a load or save acts on.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivoro.SongOffline2NE1.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.brivoro.SongOffline2NE1.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.brivoro.SongOffline2NE1.extra.AUTOPLAY_INTENT";

    private final String broadcastPrefix;
    /**
     * The id of the notification of a service started with startForegroundService, which must
     * call startForeground at once; 0 for one that is not.
     */
    private final int foregroundNotificationId;
    protected volatile boolean cancelled;

    AudioCacheWorker(String name, int foregroundNotificationId) {
        super(name);
        // Example: the name FileDownloader gives the prefix
        // com.brivoro.SongOffline2NE1.FileDownloader.broadcast., and the result DOWNLOADED
        // completes the action.
        broadcastPrefix = "com.brivoro.SongOffline2NE1." + name + ".broadcast.";
        this.foregroundNotificationId = foregroundNotificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foregroundNotificationId != 0) {
            // startForeground runs before super queues the intent. The notification names channel
            // audio_cache, which must already exist for it to show on newer Android versions.
            startForeground(foregroundNotificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy quits the worker looper. A job that is already running
        // carries on until it next checks the flag.
        cancelled = true;
        super.onDestroy();
    }

    protected final void broadcast(String result, Bundle extras) {
        Intent intent = new Intent(broadcastPrefix + result);
        // A filter must list CATEGORY_DEFAULT for this intent to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the map to the app file: SAVED, ERROR, or CANCELLED when the service was stopped.
     */
    protected final String save(String filename, AudioCacheMap map) {
        // A stopped service returns before the file is opened, so the file's previous contents
        // stay.
        if (cancelled) {
            return "CANCELLED";
        }
        // MODE_PRIVATE truncates the file. Closing the stream after writeTo's flush finishes the
        // write.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
