/*
 * Tests the playlist manager IntentService by sending it action intents and checking three things:
 * what it broadcasts, the status it stores in shared preferences, and the static shared playlist.
 * setUp clears the static state and begins listening. Each command then runs through
 * Harness.start, so the worker and the broadcast delivery have finished before anything is
 * asserted. The tests cover load, expand, save and cancel, and the status queries other code can
 * make.
 */
package com.brivoro.SongOffline2NE1;

import static com.brivoro.SongOffline2NE1.Harness.actions;
import static com.brivoro.SongOffline2NE1.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions, broadcasts and the preferences file name all start with this prefix; actions add
     * ".action." and broadcasts ".broadcast." before a verb.
     */
    private static final String NAME = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager";
    /**
     * Extra keys are this prefix followed by a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.";

    private List<Intent> received;

    @Before
    public void setUp() {
        // Both playlists below are static and outlive a test in the same process, and asserts such
        // as assertSame and the null check rely on them starting empty.
        Harness.reset();
        Audioplayer_1599105932_f6b8f07249_PlaylistManager.setSharedPlaylist(null);
        AudioService.playlist = null;
        // Listening starts before any command, so every broadcast of the test is recorded in
        // order.
        received = Harness.listen(NAME + ".broadcast.PLAYLIST_LOADED", NAME + ".broadcast.PLAYLIST_NOT_LOADED",
                NAME + ".broadcast.PLAYLIST_EXPANDED", NAME + ".broadcast.PLAYLIST_SAVED", NAME + ".broadcast.ERROR");
    }

    /**
     * The intent names the service class, which Harness.start needs.
     */
    private static Intent command(String action) {
        return new Intent(NAME + ".action." + action, null, app(),
                Audioplayer_1599105932_f6b8f07249_PlaylistManager.class);
    }

    /**
     * An expansion reads four parallel array resources. With SAVE_AFTER_EXPANDING set, it is
     * followed by a save under the given filename.
     */
    private static Intent expand(String filename) {
        return command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void run(Intent intent) {
        Harness.start(Audioplayer_1599105932_f6b8f07249_PlaylistManager.class, intent);
    }

    private static PlaylistStatus status() {
        return Audioplayer_1599105932_f6b8f07249_PlaylistManager.readStatus(app());
    }

    private String lastStatus() {
        // Reads the STATUS extra of the latest broadcast; if nothing was received, get throws
        // IndexOutOfBoundsException.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Writes a one-track playlist through PlaylistStore, the form that a load command reads back.
     */
    private static void store(String filename) throws Exception {
        Playlist playlist = new Playlist("p1", "group");
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
        new Playlist.PlaylistStore(playlist).save(app(), filename);
    }

    @Test
    public void loadSetsTheSharedPlaylistAndTellsTheAudioService() throws Exception {
        store("list.pl");
        run(Audioplayer_1599105932_f6b8f07249_PlaylistManager.createLoadIntent(app(), "list.pl"));

        // The load sends exactly one broadcast.
        assertEquals(List.of("PLAYLIST_LOADED"), actions(received));
        Playlist shared = Audioplayer_1599105932_f6b8f07249_PlaylistManager.getSharedPlaylist();
        assertEquals("p1", shared.playlistId);
        assertEquals("A", shared.tracks.get(0).title);
        // assertSame shows that AudioService holds the very object the manager shares.
        assertSame(shared, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadTellsWhyAPlaylistWasNotLoaded() throws Exception {
        run(Audioplayer_1599105932_f6b8f07249_PlaylistManager.createLoadIntent(app(), "absent.pl"));
        assertEquals("PLAYLIST_NOT_LOADED", actions(received).get(0));
        assertEquals("NOT_FOUND", lastStatus());

        store("old.pl");
        // After a 20 ms sleep the file is older than the 10 ms MAX_AGE_MILLISECS given below, so
        // the load reports STALE.
        Thread.sleep(20);
        run(Audioplayer_1599105932_f6b8f07249_PlaylistManager.createLoadIntent(app(), "old.pl")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED", actions(received).get(1));
        assertEquals("STALE", lastStatus());

        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED. None of the three failures sets AudioService.playlist.
        run(Audioplayer_1599105932_f6b8f07249_PlaylistManager.createLoadIntent(app(), ""));
        assertEquals("ERROR", actions(received).get(2));
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(null, AudioService.playlist);
    }

    @Test
    public void expandBuildsTheTracksFromTheResourcesThenSaves() throws Exception {
        // The expansion starts from a shared playlist with no tracks and afterwards the shared
        // playlist holds the three resource tracks.
        Audioplayer_1599105932_f6b8f07249_PlaylistManager.setSharedPlaylist(new Playlist("p1", "group"));
        run(expand("expanded.pl"));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(received));
        Playlist shared = Audioplayer_1599105932_f6b8f07249_PlaylistManager.getSharedPlaylist();
        assertEquals(3, shared.tracks.size());
        assertEquals("Track 2", shared.tracks.get(1).title);
        assertEquals("track_03.mp3", shared.tracks.get(2).file);
        assertSame(shared, AudioService.playlist);
        // Reading the file back and building a Playlist from it shows that the save after
        // expanding wrote all three tracks.
        Playlist.PlaylistStore loaded = new Playlist.PlaylistStore();
        loaded.load(app(), "expanded.pl");
        assertEquals(3, new Playlist(loaded, app()).tracks.size());
    }

    @Test
    public void saveStoresTheSharedPlaylistOrReportsAnError() throws Exception {
        // setUp left no shared playlist, so this save fails with ERROR_SAVING.
        run(command("SAVE").putExtra(EXTRA + "FILENAME", "list.pl"));
        assertEquals(List.of("ERROR"), actions(received));
        assertEquals("ERROR_SAVING", lastStatus());

        Audioplayer_1599105932_f6b8f07249_PlaylistManager.setSharedPlaylist(new Playlist("p2", "group"));
        run(command("SAVE").putExtra(EXTRA + "FILENAME", "list.pl"));
        assertEquals("PLAYLIST_SAVED", actions(received).get(1));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app().getFileStreamPath("list.pl").exists());
    }

    @Test
    public void cancelEndsARunningLoadOrExpansion() throws Exception {
        store("list.pl");
        Audioplayer_1599105932_f6b8f07249_PlaylistManager.setSharedPlaylist(new Playlist("p1", "group"));
        Intent[] jobs = {Audioplayer_1599105932_f6b8f07249_PlaylistManager.createLoadIntent(app(), "list.pl"),
                expand("")};
        for (Intent job : jobs) {
            ServiceController<Audioplayer_1599105932_f6b8f07249_PlaylistManager> controller =
                    Robolectric.buildService(Audioplayer_1599105932_f6b8f07249_PlaylistManager.class, job).create();
            // The worker looper is paused so that both start commands are queued before either is
            // handled.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).pause();
            // withIntent swaps the intent, so the second start, with id 2, delivers CANCEL just
            // behind the job.
            controller.startCommand(0, 1).withIntent(command("CANCEL")).startCommand(0, 2);
            // Unpausing lets the worker run the queued job, which then reports that it was
            // cancelled.
            shadowOf(worker).unPause();
            Harness.waitForWorker(controller.get());
        }
        // Only the first two broadcasts are checked, one for each cancelled job.
        assertEquals(List.of("ERROR", "ERROR"), actions(received).subList(0, 2));
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theLastStatusIsReadFromOutside() throws Exception {
        Audioplayer_1599105932_f6b8f07249_PlaylistManager.setSharedPlaylist(new Playlist("p1", "group"));
        run(expand(""));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(Audioplayer_1599105932_f6b8f07249_PlaylistManager.isLoadingOrExpanding(app()));

        // The status queries read the STATUS string in the preferences file named NAME, so writing
        // it directly changes what they report.
        app().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1599105932_f6b8f07249_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1599105932_f6b8f07249_PlaylistManager.isLoadingOrExpanding(app()));
        // SAVING counts as saving-or-expanding but not as expanding.
        app().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1599105932_f6b8f07249_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1599105932_f6b8f07249_PlaylistManager.isSavingOrExpanding(app()));
    }
}
