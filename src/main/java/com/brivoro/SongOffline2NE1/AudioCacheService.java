/*
 * Keeps one in-memory audio cache map as the current one and hands slow work to separate services:
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers, which update shared state and re-announce each
 * outcome as an AudioCache broadcast for clients. That state is the current map and its file name,
 * the load and save names in progress, the set of pending download URIs and a foreground counter.
 * Each started download raises the counter and shows the foreground notification, and each result
 * lowers it. At zero the service saves any change and leaves the foreground. A static registry
 * shares maps by file name, so a worker started with only a file name can be paired with a map.
 */
package com.brivoro.SongOffline2NE1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brivoro.SongOffline2NE1.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind through onBind or send actions to onStartCommand, and both routes reach the
 * same download, delete and save methods. Every public getter and setter below tolerates a null
 * cacheMap, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds a separately stored
     * map into the current one and removes that file. A plain LOADED installs the loaded map only
     * if its name is still current. CANCELLED, FILE_NOT_FOUND and ERROR act only when their name
     * matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                // A LOADED broadcast with a null or empty FILENAME is dropped without touching any
                // state.
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.brivoro.SongOffline2NE1.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // A merge naming the current file is skipped, so deleted stays false and
                        // no LOADED is broadcast for it.
                        if (!filename.equals(currentFileName)) {
                            // The registry holds the map the loader produced for this name. When
                            // nothing is registered, the merge does nothing and the file is left
                            // in place.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteResultListener = deleteListener;
                                loadedMap.statusCallback = statusListener;
                                // copyFrom receives the current map unless there is none or both
                                // references are the same object, which would make the copy
                                // pointless.
                                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                    loadedMap.copyFrom(cacheMap);
                                }
                                // The loaded map becomes current and is registered under the
                                // current name, not under the merged one. A later save therefore
                                // writes the combined entries to the current file.
                                cacheMap = loadedMap;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, so only a file stored there is removed.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The removal runs in a FileRemovalTask. Its
                                    // MergedCacheRemovalCallback ignores the outcome, so a failed
                                    // removal produces no broadcast.
                                    FileRemovalTask removalTask = new FileRemovalTask(
                                            new MergedCacheRemovalCallback(AudioCacheService.this, path));
                                    removalTask.execute(path);
                                }
                                // Records a notfound_ flag for the merged name in the service's
                                // SharedPreferences, the same flag a FILE_NOT_FOUND merge sets.
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the registry entry makes getCacheMap return null for
                                // the merged name from now on.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Bumping lastChangeTime makes hasChangedSinceSave true, so the next
                            // saveIfChanged persists the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the service has switched to another name is
                        // dropped here, and loadingFileName keeps that stale name.
                        if (filename.equals(currentFileName)) {
                            // If the loader registered no map, switchToCache creates an empty one
                            // and calls startLoading for this same name. Because loadingFileName
                            // is cleared only afterwards, that call sees a matching name and
                            // starts no second load.
                            switchToCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                // A load requested as pending is now satisfied, so it must not be
                                // started again after the next save ends.
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                // Only the load currently in progress can be cancelled. A cancel for any other
                // name, or with no name, is ignored.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.brivoro.SongOffline2NE1.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded as not found. markNotFound ignores
                // a null or empty name, so no check is needed here.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For an ordinary load, a missing file is reported to clients as a generic
                    // error and ends the load in progress.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.brivoro.SongOffline2NE1.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored entirely. Only the load in progress can end
                // with an ERROR broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when its name equals
     * savingFileName. It then clears that name so the same file can be saved again, and starts any
     * load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to when it started, so a change
                    // made while it ran is still unsaved. After a cancel or an error,
                    // hasChangedSinceSave stays true, so the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // The deferred load starts only once the save has ended, so the cache is not
                    // replaced while it is being written. startLoading also clears pendingFileName
                    // when the names match, and the next line clears it in every case.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // A failed save is reported without a file name. The pending load still
                    // starts, so an error never blocks it.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each event counts if the download was started for the
     * current cache file (AUDIO_CACHE_FILENAME equals currentFileName) or if the current map
     * already has an entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.brivoro.SongOffline2NE1.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the cache file name download() put into the intent, so it
            // ties the result to the map that asked for it.
            boolean isCurrentFile = (audioCacheFilename != null) && audioCacheFilename.equals(currentFileName);
            if ("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean handleResult = isCurrentFile || cacheMap.hasEntry(fromUri);
                    if (handleResult) {
                        String toPath = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH");
                        // DOWNLOADING marks the entry and records the URI as pending. From then on
                        // download() returns true early for that URI instead of starting a
                        // duplicate.
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Only one action can match, so this plain if behaves like the else-if chain around
            // it.
            if ("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean handleResult = isCurrentFile || cacheMap.hasEntry(fromUri);
                    if (handleResult) {
                        String toPath = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything that reacts to
                        // DOWNLOADED already sees the item as cached.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.brivoro.SongOffline2NE1.extra.AUTOPLAY", false);
                        // For a current-file download the autoplay PendingIntent is fired here. A
                        // cancelled PendingIntent is ignored, and the cache update still goes
                        // ahead.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.brivoro.SongOffline2NE1.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // fail silently
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads,
                        // because isPendingDownload is false afterwards and the counter would
                        // never drop.
                        boolean updateForegroundCount = isCurrentFile || isPendingDownload(fromUri);
                        // The set is set to null when it empties. addPendingDownload recreates it
                        // and isPendingDownload treats null as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is clamped at zero because results can outnumber starts.
                        // When the last download ends, changes are saved first and then
                        // stopForeground(true) removes the notification.
                        if (updateForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is forwarded to
                    // AudioCacheUpdater with all original extras plus KEY, PATH and
                    // AUDIO_CACHE_FILENAME. Its result returns through AudioCacheUpdaterReceiver.
                    // If the current map also had the entry, the branch above has already run.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH");
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Context appContext = getApplicationContext();
                            Intent updateIntent = new Intent(
                                    "com.brivoro.SongOffline2NE1.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, appContext, AudioCacheUpdater.class);
                            // Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along with
                            // the forwarded job.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.brivoro.SongOffline2NE1.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updateIntent.putExtra("com.brivoro.SongOffline2NE1.extra.KEY", fromUri);
                            updateIntent.putExtra("com.brivoro.SongOffline2NE1.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean handleProgress = isCurrentFile || cacheMap.hasEntry(fromUri);
                    if (handleProgress) {
                        long progressBytes = intent.getLongExtra(
                                "com.brivoro.SongOffline2NE1.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                                "com.brivoro.SongOffline2NE1.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH");
                        String contentText = "";
                        if (toPath != null) {
                            // The notification text is the part after the last '/' or, failing
                            // that, the last '\\'. For example, "/files/audio/track.mp3" gives
                            // "track.mp3", and a path with neither separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                contentText = toPath.substring(pos + 1);
                            } else {
                                contentText = toPath;
                            }
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        Notification notification = notificationBuilder
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the same id as startForeground replaces the foreground
                        // notification instead of adding a second one. The shared builder keeps
                        // this content text for later builds.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean handleCancelled = isCurrentFile || cacheMap.hasEntry(fromUri);
                    if (handleCancelled) {
                        cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        boolean updateForegroundCount = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (updateForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean handleError = isCurrentFile || cacheMap.hasEntry(fromUri);
                    if (handleError) {
                        cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.brivoro.SongOffline2NE1.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is passed on with the URI. Otherwise a generic
                        // error without a file is broadcast.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean updateForegroundCount = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (updateForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to other cache files, keyed by the
     * KEY extra. It changes no status in the current map and adjusts the foreground counter only
     * for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.brivoro.SongOffline2NE1.extra.AUTOPLAY", false);
                    // Autoplay is fired for every SAVED that carries it, whether or not the URI is
                    // still pending.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.brivoro.SongOffline2NE1.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fail silently
                            }
                        }
                    }
                    // If the downloader receiver already handled this URI because the current map
                    // had an entry, the URI is no longer pending. The else branch then only
                    // broadcasts, so the counter is not lowered twice for one download.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Clients still learn about a download that no longer counts toward the
                        // foreground.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Cancels and errors for URIs no longer pending are dropped silently, with no
                    // broadcast to clients.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates, and also exposed through
     * getDefaultCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * A static registry of maps by cache file name, created lazily and kept across service
     * instances in the same process. ConcurrentHashMap rejects null keys and values, and
     * putCacheMap never passes either.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null map removes the entry. A null or empty name is ignored and does not even create the
     * registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    private static final String NOTFOUND_PREFS_NAME = "AudioCacheService";
    /**
     * Flags are stored as booleans under this prefix plus the name, for example "notfound_"
     * followed by the file name.
     */
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * apply() stores the flag without waiting for the disk write. A null or empty key is skipped.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences notFoundPrefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME, Context.MODE_PRIVATE);
            if (notFoundPrefs != null) {
                SharedPreferences.Editor editor = notFoundPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file the current map belongs to. While it is empty, save and load requests
     * without their own name are dropped, because startSaving and startLoading require a non-empty
     * name.
     */
    String currentFileName = "";
    /**
     * Wall-clock milliseconds of the last status change. Compared with lastSaveTime, it decides
     * whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts and copied into lastSaveTime only when that save succeeds.
     */
    private long saveStartTime;
    /**
     * Name of the load in progress, or "" when none. Because of it, startLoading never starts two
     * loads of the same name in a row.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save ends. Any saver outcome, or a successful load of that
     * name, clears it.
     */
    private String pendingFileName = "";

    /**
     * Name of the save in progress, or "" when none. Saver broadcasts for any other name are
     * ignored.
     */
    private String savingFileName;

    /**
     * Turns per-item delete results into either DELETED broadcasts or error broadcasts that name
     * the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change marks the cache as changed, informs clients by broadcast and is passed on
     * to externalStatusListener when one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusCallback externalStatusListener;

    /**
     * Created with the instance. This works because deleteListener is declared above and Java runs
     * field initializers in order. The status callback is attached only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads still holding the foreground notification. It never goes below zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * URIs whose download has started but whose result has not arrived. It is null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Raises the counter on every call. startForeground with the same id replaces the
     * notification, so several downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves the current map under currentFileName only when something changed after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * The broadcast helpers send only through LocalBroadcastManager, so only receivers in this app
     * process get them. Each adds CATEGORY_DEFAULT.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of starting a download when the file is already cached and overwrite was not
     * requested.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name string, and the item key goes in the FILE extra. A null
     * status would throw NullPointerException at name().
     */
    final void broadcastStatusChange(String key, CacheItem.CacheStatus cacheStatus) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.STATUS", cacheStatus.name());
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shares the ERROR action with broadcastError. Listeners can tell the two apart because only
     * this one carries ERROR_MESSAGE and a real key.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an empty FILE and no message, for failures not tied to a single item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.SongOffline2NE1.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes filename's map current. With nothing registered, a fresh empty map becomes current at
     * once and a load is started. The later LOADED calls back here and finds the registered map. A
     * registered map is reused: its listeners are reattached, it may receive the previous map's
     * entries, and it becomes current. currentFileName is set in both cases.
     */
    final void switchToCache(String filename, boolean mergeWithPrevious) {
        AudioCacheMap loadedMap = getCacheMap(filename);
        // The new empty map is registered before loading starts, so the LOADED callback finds
        // either the loader's map or this same object. copyFrom is then skipped for the same
        // object.
        if (loadedMap == null) {
            cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
            cacheMap.statusCallback = statusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            loadedMap.deleteResultListener = deleteListener;
            loadedMap.statusCallback = statusListener;
            if (mergeWithPrevious) {
                if ((cacheMap != null) && (loadedMap != cacheMap)) {
                    loadedMap.copyFrom(cacheMap);
                }
            }
            cacheMap = loadedMap;
        }
        currentFileName = filename;
    }

    /**
     * Prepares the broadcast manager, the notification channel and the four receivers. It runs
     * before any onStartCommand or onBind call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This "audio_cache" channel is the one
        // getNotificationBuilder targets, with low importance, hidden on the lock screen, and with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map, so the service never writes into that
        // shared object.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        // Attached here rather than at construction, because status callbacks broadcast through
        // broadcastManager, which is set only above.
        cacheMap.statusCallback = statusListener;
        // The null checks keep each receiver from being registered twice. The load and save names
        // are reset together with their receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.SongOffline2NE1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.SongOffline2NE1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivoro.SongOffline2NE1.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Receivers are unregistered first, so no worker result arrives once cacheMap is null. The
     * pending save is started before the map reference is dropped; startSaving registers the map
     * so the saver can still find it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the registered map, which outlives this service, from
            // calling back into a destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteResultListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running. Other unknown actions are
        // ignored too.
        if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, saveCache and
            // startLoading ignore the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.brivoro.SongOffline2NE1.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED absent or false, the save always starts, unless the same name
            // is already being saved.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            startLoading(filename);
        } else if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed straight to download().
            boolean overwrite = intent.getBooleanExtra("com.brivoro.SongOffline2NE1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivoro.SongOffline2NE1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.brivoro.SongOffline2NE1.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brivoro.SongOffline2NE1.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it for
        // memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }


    /**
     * With lastChangeTime 5000 and lastSaveTime 4000 it returns true. After a save that started at
     * 6000 succeeds, lastSaveTime is 6000 and it returns false. Both start at 0, so a new instance
     * reports no change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Refuses a second save of the name already being saved. A save of a different name can start
     * meanwhile, and savingFileName then tracks only the newer one, so the older SAVED is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cacheMap != null) && !filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the name, so the map is registered under that name
                // before the service starts.
                putCacheMap(filename, cacheMap);
                saverIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILENAME", filename);
                savingFileName = filename;
                // Taken before the saver starts, so changes made while it runs stay newer than the
                // save time.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Ignores a null or empty name and a repeat of the load in progress. The loader is started
     * with plain startService, and its result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Built once and reused. Callers change its content text and progress, so each build carries
     * the last values set. setOnlyAlertOnce keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Duplicates are harmless: a URI added by download() and again on DOWNLOADING appears only
     * once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    // service-exposed

    public final boolean deleteCached(final String fromUri) {
        // Returns true whenever the network is connected and the item is marked downloaded, even
        // if its path is empty or the removal is still running. It returns false offline, for a
        // null or empty URI, for an item not downloaded, or with no map.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getCachePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        // An existing file is removed asynchronously and the callback reports the
                        // result. A file already gone just has its flags reset, with no DELETED
                        // broadcast.
                        if (new File(path).exists()) {
                            FileRemovalTask removalTask = new FileRemovalTask(
                                    new FileRemovalTask.FileRemovalCallback() {
                                        @Override
                                        public void onFileRemoved(boolean success) {
                                            if (success) {
                                                // The callback reads the cacheMap field when it
                                                // runs, so it updates whichever map is current at
                                                // that time.
                                                cacheMap.setDownloaded(fromUri, false);
                                                cacheMap.setStatus(fromUri, CacheStatus.READY);
                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                broadcastErrorMessage(fromUri,
                                                        getString(R.string.unable_to_delete_file,
                                                                path));
                                            }
                                        }
                                    });
                            removalTask.execute(path);
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. It returns false offline, with no map, or for a null or empty URI.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only decides whether this existing-file check is skipped. The downloader
            // itself always receives OVERWRITE false.
            if (!overwrite) {
                if (cacheMap.isDownloaded(fromUri)) {
                    String path = cacheMap.getCachePath(fromUri);
                    File f = new File(path);
                    if (f.exists()) {
                        // A cached file found on disk resets the status to READY and starts
                        // nothing.
                        cacheMap.setStatus(fromUri, CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                // mkdirs' result is ignored. It only makes sure the target directory is there
                // before the path is chosen.
                new File(cacheMap.getCacheDirectory()).mkdirs();  // ensure it exists
                // The suggested path is stored in the map first and then read back, so the
                // downloader's TO_PATH matches what the map records.
                String suggestedName = cacheMap.suggestCachePath(fromUri);
                cacheMap.setCachePath(fromUri, suggestedName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.FROM_URI", fromUri);
                String path = cacheMap.getCachePath(fromUri);
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TO_PATH", path);
                // The downloader is asked for audio and told to reject text/html replies.
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.AUTOPLAY", autoplay);
                // Tags the job with the current file name, so FileDownloaderReceiver can tell
                // whether a result belongs to this map or must be forwarded to AudioCacheUpdater.
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                downloadIntent.putExtra("com.brivoro.SongOffline2NE1.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.brivoro.SongOffline2NE1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download raises foregroundCount: its DOWNLOADED, CANCELLED or
                // ERROR result lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Recorded as pending right after the start, so a repeated request returns early
                // before any DOWNLOADING broadcast arrives.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadIfAbsent(String fromUri) {
        // Downloads only when the file is not already cached, without autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns "" instead of null when there is no map.
     */
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final String getCachePathFor(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    /**
     * Looks the name up through the map's findFileName. Without a map it returns "".
     */
    public final String getFileNameFor(String key) {
        if (cacheMap != null) {
            return cacheMap.findFileName(key);
        }
        return "";
    }

    /**
     * hasCacheEntry and isCached report false when there is no map.
     */
    public final boolean hasCacheEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * The setters below do nothing when there is no map, for example after onDestroy.
     */
    public final void setCacheFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setCacheProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Progress and status are set together in one call to the map.
     */
    public final void setProgressWithStatus(String key, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
}
