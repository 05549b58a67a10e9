/*
 * Builds playlists from parallel resource arrays and stores them in a binary file whose field
 * order load must match exactly: saved time, id, group, source name, flag, source type, year,
 * track count, then four strings per track. Both helper classes keep a volatile mode that can be
 * set to CANCELLED while work runs; their loops poll it.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistExpander builds one from string-array resources, and
 * PlaylistStore keeps one in the app's files.
 */
public class Playlist {

    public static class Track {
        /**
         * The Track fields are final, so playlists can share track objects without one changing
         * another.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String playlistId;
    public final String groupName;
    public String sourceName = "";
    public boolean sourceFlag;
    public String sourceType = "";
    public int year;
    public final List<Track> tracks = new ArrayList<Track>();

    public Playlist(String playlistId, String groupName) {
        this.playlistId = playlistId;
        this.groupName = groupName;
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Reads store.playlist, which stays null until a load succeeds unless the saving
        // constructor set it; context is not used. The track list is new but holds the same Track
        // objects.
        this(store.playlist.playlistId, store.playlist.groupName);
        sourceName = store.playlist.sourceName;
        sourceFlag = store.playlist.sourceFlag;
        sourceType = store.playlist.sourceType;
        year = store.playlist.year;
        tracks.addAll(store.playlist.tracks);
    }


    /**
     * Adds a track for each entry of the resource arrays. A cancelled expansion stops.
     */
    public static class PlaylistExpander {

        public enum Mode {
            STARTED, EXPANDING, DONE, CANCELLED
        }

        /**
         * Volatile, so a cancel from another thread is seen by the expanding loop.
         */
        public volatile Mode mode = Mode.STARTED;
        public String sourceName;
        public boolean sourceFlag;
        public String sourceType;
        public int year;
        private final Playlist playlist;

        public PlaylistExpander(String playlistId, String groupName) {
            playlist = new Playlist(playlistId, groupName);
        }

        public void cancel() {
            mode = Mode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        /**
         * Each call appends to the same playlist and returns this, so calls can be chained.
         * titles, descriptions and trackTypes must be at least as long as files.
         */
        public PlaylistExpander expandResources(String[] files, String[] titles, String[] descriptions,
                                                String[] trackTypes) {
            // Once CANCELLED, mode never changes again, since both later writes are guarded.
            if (!isCancelled()) {
                mode = Mode.EXPANDING;
            }
            // Tracks added before a cancel stay in the playlist.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                mode = Mode.DONE;
            }
            return this;
        }

        /**
         * Copies the four source fields as they are at this call, null included, and returns the
         * same instance every time.
         */
        public Playlist build() {
            playlist.sourceName = sourceName;
            playlist.sourceFlag = sourceFlag;
            playlist.sourceType = sourceType;
            playlist.year = year;
            return playlist;
        }
    }


    /**
     * Loads a playlist from, or saves one to, a file of the app's files, with the time it was
     * saved. A successful load leaves LOADED, a successful save DONE.
     */
    public static class PlaylistStore {

        public enum Mode {
            LOADING, LOADED, SAVING, DONE, CANCELLED
        }

        /**
         * Only set to CANCELLED from outside; no method of this class does that.
         */
        public volatile Mode mode;
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load finishes.
         */
        private Playlist playlist;

        public PlaylistStore() {
            mode = Mode.LOADING;
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            mode = Mode.SAVING;
        }

        public boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file.
         */
        public void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)))) {
                long savedAt = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.sourceName = in.readUTF();
                loaded.sourceFlag = in.readBoolean();
                loaded.sourceType = in.readUTF();
                loaded.year = in.readInt();
                // A cancel stops reading tracks early, but the tracks read so far are still stored
                // below, while mode stays CANCELLED.
                for (int count = in.readInt(); (count > 0) && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Both fields are assigned only after every read has succeeded, so a load that
                // throws keeps the previous playlist and timestamp.
                timestamp = savedAt;
                playlist = loaded;
            }
            // Checked after the stream is closed; a load that threw never gets here.
            if (!isCancelled()) {
                mode = Mode.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The timestamp is taken before writing, so it changes even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeUTF(playlist.playlistId);
                out.writeUTF(playlist.groupName);
                out.writeUTF(playlist.sourceName);
                out.writeBoolean(playlist.sourceFlag);
                out.writeUTF(playlist.sourceType);
                out.writeInt(playlist.year);
                // The count comes before the tracks so load knows how many groups of four strings
                // follow. Nothing marks the end, and load checks for no trailing data.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            }
            // Reached only after close has flushed the buffered bytes to the file.
            if (!isCancelled()) {
                mode = Mode.DONE;
            }
        }
    }
}
