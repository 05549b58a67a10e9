/*
 * Holds one process-wide playlist in a volatile static, so a write on any thread is seen by later
 * reads. Both setters simply replace it.
 */
package com.brivoro.SongOffline2NE1;

/**
 * Stand-in for the app's playback service, which this part of the program does not hold: it keeps
 * the playlist that playback would use, and plays nothing.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static void updatePlaylist(Playlist updatedPlaylist) {
        playlist = updatedPlaylist;
    }
}
