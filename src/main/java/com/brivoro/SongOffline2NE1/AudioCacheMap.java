/*
 * Keeps a bounded, insertion-ordered set of download items, serializes it in a fixed binary layout
 * and evicts from the front when full. Reads go through getItem, which hands out a fresh default
 * item for an unknown key, so callers never see null. Writes go through obtain, which inserts on
 * demand, and put, which evicts. Listener fields are copied into a local before use, since other
 * threads may replace them.
 */
package com.brivoro.SongOffline2NE1;

import android.net.Uri;

import com.brivoro.SongOffline2NE1.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI they are downloaded from. It holds at most its size
 * of items: past it, the oldest is dropped and its downloaded file deleted. Setters create a missing
 * item, and every status change goes to statusCallback. Items are shared with the worker threads
 * that save the map, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With size 0, every put evicts the item it just added, so EMPTY stays empty and setters on it
     * change an item the map no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteResultListener deleteResultListener;
    public volatile StatusCallback statusCallback;

    /**
     * Upper bound on items. A map read from a file always gets the service's default size,
     * whatever size the writer had.
     */
    private final int size;
    /**
     * Insertion order, not access order: replacing a key's value keeps its place, so an item's age
     * counts from its first insert.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteResultListener deleteResultListener) {
        this.size = size;
        this.deleteResultListener = deleteResultListener;
    }

    /**
     * Reads a map that writeTo wrote.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Built with the default size and no listener, so a file holding more items than that
        // loses its first ones while being read, and their downloaded files are deleted with no
        // one told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // Layout: an int count, then for each item the key, path, downloaded flag, progress
            // and status name. A count of 0 or less reads no items.
            for (int count = data.readInt(); count > 0; count--) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.path = data.readUTF();
                item.downloaded = data.readBoolean();
                item.progress = data.readInt();
                item.status = CacheStatus.valueOf(data.readUTF());
                map.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache status", e);
        }
        // Any byte after the last item means the count and the data disagree, so the whole file is
        // rejected.
        if (data.read() != -1) {
            throw new IOException("Trailing data after the cache items");
        }
        return map;
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        // The stream is flushed but not closed; the caller owns out and closes it.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    /**
     * Takes in copies of the other map's items, replacing those held under the same keys.
     */
    public void copyFrom(AudioCacheMap other) {
        // Locks other first, then this, so other cannot change while its items are copied.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Fresh copies keep the two maps from sharing mutable items. Each put may
                    // evict older items from this map as the copies go in.
                    CacheItem copy = new CacheItem();
                    copy.path = item.path;
                    copy.downloaded = item.downloaded;
                    copy.progress = item.progress;
                    copy.status = item.status;
                    put(entry.getKey(), copy);
                }
            }
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key yields a new default item and is not added, so it reads as not downloaded,
        // with an empty path.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getCachePath(String key) {
        return getItem(key).path;
    }

    /**
     * The file name of the item's path, e.g. "song.mp3" for "/cache/audio_cache/song.mp3".
     */
    public String findFileName(String key) {
        String path = getCachePath(key);
        return path.isEmpty() ? "" : new File(path).getName();
    }

    /**
     * The process's temporary directory, which Android sets to the app's cache directory, so no
     * Context is needed.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URI's last path segment.
     */
    public String suggestCachePath(String uri) {
        // Example: a URI ending in /audio/song.mp3 gives song.mp3. A URI with no path segment
        // falls back to the hex form of its hashCode.
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            name = Integer.toHexString(uri.hashCode());
        }
        // Two URIs with the same last segment get the same path.
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setCachePath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The lock is taken twice, so another thread can see the new progress with the old status in
     * between.
     */
    public void setProgressAndStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheStatus status) {
        CacheStatus previous;
        synchronized (this) {
            CacheItem item = obtain(key);
            previous = item.status;
            item.status = status;
        }
        // The status is swapped under the lock, but the callback runs after the lock is released
        // and only on a real change: setting QUEUED twice notifies once.
        StatusCallback callback = statusCallback;
        if ((previous != status) && (callback != null)) {
            callback.onStatusChanged(key, status);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past the size, drops the oldest items, deletes their downloaded files and tells
     * deleteResultListener.
     */
    private void put(String key, CacheItem item) {
        // Re-putting an existing key replaces its value without changing the size, so it never
        // evicts.
        items.put(key, item);
        // The iterator starts at the oldest entry, and removal goes through it so the map is not
        // changed behind its back. Example: size 2 holding a and b; putting c makes three, so a is
        // removed and, if it is downloaded and has a path, its file is deleted.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > size) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            CacheItem dropped = entry.getValue();
            DeleteResultListener listener = deleteResultListener;
            if (dropped.downloaded && !dropped.path.isEmpty()) {
                // The file is deleted while the caller holds the map's lock. The listener is
                // called under that lock too, and gets the result even when deletion fails.
                boolean deleted = new File(dropped.path).delete();
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), dropped.path, deleted);
                }
            }
        }
    }
}
