/*
 * Robolectric tests of AudioCacheService, driven two ways: command intents sent through the
 * ServiceController, and direct calls on the bound service. A loopback HttpServer on a free port
 * serves a 16-byte body, and the file name picks the case: page.mp3 answers HTML, missing.mp3
 * answers 404, and slow.mp3 promises twice the body and stalls until a latch opens. Each test
 * reads the service's results from the broadcasts collected by Harness.listen and waits for them
 * with runUntil.
 */
package com.brivoro.SongOffline2NE1;

import static com.brivoro.SongOffline2NE1.Harness.actions;
import static com.brivoro.SongOffline2NE1.Harness.app;
import static com.brivoro.SongOffline2NE1.Harness.listen;
import static com.brivoro.SongOffline2NE1.Harness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoro.SongOffline2NE1.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here.
     */
    private static final String P = "com.brivoro.SongOffline2NE1.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * 16 ASCII bytes, so a download of it produces exactly one PROGRESS report.
     */
    private static final byte[] SONG = "not really audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Holds back the second half of slow.mp3 until a test counts it down.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Port 0 lets the system pick a free port, which uri() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : SONG;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // slow.mp3 announces twice the body's length but sends one body before waiting, so the
            // client's read blocks halfway. missing.mp3 still sends its body with the 404.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200,
                    path.endsWith("slow.mp3") ? 2 * body.length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.endsWith("slow.mp3")) {
                    out.flush();
                    slowAnswer.await();
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        // Listens for the nine result actions that the service sends under its own prefix.
        received = listen(CACHE + "LOADED", CACHE + "SAVED", CACHE + "ERROR", CACHE + "DOWNLOADING",
                CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "CANCELLED",
                CACHE + "STATUS_CHANGE");
        controller = Harness.start(AudioCacheService.class, command("START"));
        // The binder carries the service instance itself; the cast is unchecked.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(command("START"))).getService();
        File cacheDirectory = new File(service.getCachePath());
        // Created first because listFiles returns null for a missing directory. Emptying it keeps
        // one test's files out of the next.
        cacheDirectory.mkdirs();
        for (File file : cacheDirectory.listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app(), AudioCacheService.class);
    }

    private void send(Intent intent) {
        // Hands the intent to the same service instance's onStartCommand, with flags 0 and start
        // id 2.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    private Intent download(String uri) {
        return command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private boolean got(String action) {
        return actions(received).contains(action);
    }

    private Intent last(String action) {
        // The action must already have been received; otherwise lastIndexOf gives -1 and get
        // throws.
        return received.get(actions(received).lastIndexOf(action));
    }

    private static void writeCacheFile(String filename, String key, String path) throws Exception {
        // Size 4 is enough for the single item. Its status stays READY, and the file has the
        // layout that AudioCacheLoader reads.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setCachePath(key, path);
        map.setDownloaded(key, true);
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private static AudioCacheMap readCacheFile(String filename) throws Exception {
        // Read back with the default size, as the loader would read it.
        try (InputStream in = app().openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    /**
     * Puts a real file into the cache directory and records it, downloaded, under key.
     */
    private File cachedFile(String key, String name) throws IOException {
        File song = new File(service.getCachePath(), name);
        Files.write(song.toPath(), SONG);
        // setCacheFlag creates the item through the controller. The path goes straight to cacheMap
        // because the controller has no path setter.
        service.setCacheFlag(key, true);
        service.cacheMap.setCachePath(key, song.getAbsolutePath());
        return song;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel that worker notifications name must exist once START has run.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.CANCELLED"}) {
            // Each broadcast imitates a worker's result: it adds CATEGORY_DEFAULT as
            // AudioCacheWorker does and carries every extra a handler might read, with u as both
            // URI and key.
            Intent intent = new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(P + "extra.FROM_URI", "u").putExtra(P + "extra.KEY", "u")
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "").putExtra(P + "extra.FILENAME", "");
            LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        }
        // Lets services started in the meantime run before the results are checked.
        Harness.runStartedServices();
        // The expected list fixes the translation: the downloader's DOWNLOADING gives a status
        // change then DOWNLOADING, the updater's SAVED gives DOWNLOADED, and each CANCELLED is
        // passed on once.
        assertEquals(List.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "CANCELLED"),
                actions(received));
    }

    @Test
    public void boundClientSwitchesCacheAndReadsAndChangesItsItems() throws Exception {
        writeCacheFile("songs.cache", "k1", "/music/first.mp3");
        service.switchToCache("songs.cache", false);
        // The load runs on a worker, so the queries below wait until LOADED has arrived.
        runUntil(() -> got("LOADED"));

        assertTrue(service.isCached("k1"));
        assertEquals("/music/first.mp3", service.getCachePathFor("k1"));
        assertEquals("first.mp3", service.getFileNameFor("k1"));
        assertFalse(service.hasCacheEntry("k2"));
        // Setters on a key that does not exist create it, as hasCacheEntry confirms below.
        service.setProgressWithStatus("k2", 40, CacheStatus.QUEUED);
        service.setCacheProgress("k1", 7);
        // Clearing the downloaded flag is what makes isCached false for k1 below.
        service.setCacheFlag("k1", false);
        service.setStatus("k1", CacheStatus.ERROR);
        assertTrue(service.hasCacheEntry("k2"));
        assertEquals(40, service.getCacheItem("k2").progress);
        assertEquals(CacheStatus.QUEUED, service.getCacheItem("k2").status);
        assertEquals(7, service.getCacheItem("k1").progress);
        assertEquals(CacheStatus.ERROR, service.getCacheItem("k1").status);
        assertFalse(service.isCached("k1"));
    }

    @Test
    public void loadCacheReportsAMissingFileThenLoadsItOnceWritten() throws Exception {
        service.switchToCache("songs.cache", false);
        // A missing file ends as ERROR alone, with no LOADED.
        runUntil(() -> got("ERROR"));
        assertEquals(List.of("ERROR"), actions(received));

        writeCacheFile("songs.cache", "k1", "/music/first.mp3");
        // LOAD_CACHE without a FILENAME reloads the current file, as the FILENAME on the resulting
        // LOADED shows.
        send(command("LOAD_CACHE"));
        runUntil(() -> got("LOADED"));
        // Index 1, because index 0 is the earlier ERROR.
        assertEquals("songs.cache", received.get(1).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("k1"));
    }

    @Test
    public void aBrokenCacheFileIsAnError() throws Exception {
        try (OutputStream out = app().openFileOutput("songs.cache", Context.MODE_PRIVATE)) {
            // Text that does not follow the cache layout makes AudioCacheMap.readFrom throw, which
            // surfaces as ERROR.
            out.write("this is no cache".getBytes(StandardCharsets.UTF_8));
        }
        send(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "songs.cache"));
        runUntil(() -> got("ERROR"));
        assertEquals(List.of("ERROR"), actions(received));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        service.switchToCache("songs.cache", false);
        // Gives the current map an item of its own, so the test can check that the merge keeps it.
        service.setStatus("mine", CacheStatus.QUEUED);
        writeCacheFile("old.cache", "theirs", "/music/theirs.mp3");
        // The loader is started directly, with MERGE_AND_DELETE, instead of through a service
        // command.
        app().startService(new Intent(app(), AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "old.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // Waits for both LOADED and the file's removal, since the assertions need both.
        runUntil(() -> got("LOADED") && !app().getFileStreamPath("old.cache").exists());

        assertTrue(service.isCached("theirs"));
        assertTrue(service.hasCacheEntry("mine"));
        assertFalse(app().getFileStreamPath("old.cache").exists());
        // The service notes the deleted file in its SharedPreferences under notfound_ plus the
        // file name.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
        // After the merge, the file's map is no longer registered.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void saveCacheWritesTheCurrentMapOnlyIfChanged() throws Exception {
        service.switchToCache("songs.cache", false);
        service.setCacheFlag("k1", true);
        service.setStatus("k1", CacheStatus.DOWNLOADED);
        // ONLY_IF_CHANGED still writes here, because the flag and status changed after the switch.
        send(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        runUntil(() -> got("SAVED"));
        assertTrue(readCacheFile("songs.cache").isDownloaded("k1"));

        received.clear();
        send(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Nothing changed after the save, so no worker is started.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadFetchesTheFileAndSavesTheCacheWhenTheLastEnds() throws Exception {
        service.switchToCache("songs.cache", false);
        // FLAG_IMMUTABLE is one of the mutability flags that newer Android versions require on a
        // PendingIntent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        String uri = uri("song.mp3");
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // Records the service's download notification each time the downloader reports PROGRESS,
        // so the test can read the progress it showed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        send(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // The service enters the foreground as soon as the download is accepted, before any worker
        // runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Waiting for SAVED covers the download, its record and the cache write.
        runUntil(() -> got("SAVED"));

        assertTrue(actions(received).containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        String path = service.getCachePathFor(uri);
        // The path is the cache directory plus the URI's last segment, as suggestCachePath builds
        // it.
        assertEquals(new File(service.getCachePath(), "song.mp3").getAbsolutePath(), path);
        assertEquals("not really audio", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(readCacheFile("songs.cache").isDownloaded(uri));
        // The autoplay PendingIntent was sent once the file was in place.
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // The 16-byte body gives a single, final PROGRESS, so the first recorded notification
        // already shows 16.
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        // A second request for a cached URI is answered with ALREADY_IN_CACHE and the existing
        // path, without a fetch.
        send(download(uri));
        runUntil(() -> got("ALREADY_IN_CACHE"));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadAfterAnAlreadyCachedAnswerStillSavesAndLeavesTheForeground() throws Exception {
        service.switchToCache("songs.cache", false);
        cachedFile("cached", "cached.mp3");
        // cached is answered from the cache alone, so no network is used for it.
        send(download("cached"));
        String uri = uri("song.mp3");
        send(download(uri));
        runUntil(() -> got("SAVED"));

        assertTrue(actions(received).containsAll(List.of("ALREADY_IN_CACHE", "DOWNLOADED", "SAVED")));
        assertTrue(readCacheFile("songs.cache").isDownloaded(uri));
        // The foreground ends even though the first request finished with ALREADY_IN_CACHE.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorIsRefusedAndLeavesNoFile() throws Exception {
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            received.clear();
            String uri = uri(name);
            send(download(uri));
            runUntil(() -> got("ERROR"));
            String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // The HTML body fails on its content type and the missing file on its status code;
            // both reasons reach ERROR_MESSAGE.
            assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, service.getCacheItem(uri).status);
            // The downloader deletes the part file and never renames it, so nothing exists at the
            // suggested path.
            assertFalse(new File(service.getCachePathFor(uri)).exists());
        }
    }

    @Test
    public void aDownloadThatItsServiceStopsIsCancelled() throws Exception {
        String uri = uri("slow.mp3");
        send(download(uri));
        // The downloader is built by hand from the intent the service started, so the test holds
        // its controller and can destroy it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        runUntil(() -> service.getCacheItem(uri).status == CacheStatus.DOWNLOADING);
        // Destroying it sets cancelled before the latch opens. The blocked read then returns, and
        // the loop stops.
        downloader.destroy();
        slowAnswer.countDown();
        runUntil(() -> service.getCacheItem(uri).status == CacheStatus.CANCELLED);

        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePathFor(uri)).exists());
        // Neither the target nor the part file is left behind.
        assertFalse(new File(service.getCachePathFor(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsDownloadedOrDeleted() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes ConnectivityChecker report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.setCacheFlag("k1", true);

        assertFalse(service.download(uri("song.mp3"), false, false, null));
        assertFalse(service.deleteCached("k1"));
        // Neither request started a worker.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        service.switchToCache("other.cache", false);
        String uri = uri("later.mp3");
        send(download(uri));
        // Switching while the download runs means its result belongs to other.cache, not to the
        // new current file.
        service.switchToCache("songs.cache", false);
        runUntil(() -> got("DOWNLOADED"));

        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The updater recorded the download in the other file, and the current map never gained
        // the entry.
        assertTrue(readCacheFile("other.cache").isDownloaded(uri));
        assertFalse(service.hasCacheEntry(uri));
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception {
        File song = cachedFile("k1", "gone.mp3");
        send(command("DELETE").putExtra(P + "extra.FROM_URI", "k1"));
        runUntil(() -> got("DELETED"));
        assertFalse(song.exists());
        assertFalse(service.isCached("k1"));

        File folder = new File(service.getCachePath(), "busy");
        // File.delete cannot remove a directory that has content, which forces the failure path.
        new File(folder, "inside").mkdirs();
        service.setCacheFlag("k2", true);
        service.cacheMap.setCachePath("k2", folder.getAbsolutePath());
        send(command("DELETE").putExtra(P + "extra.FROM_URI", "k2"));
        runUntil(() -> got("ERROR"));
        // The error message names the path the service tried to delete.
        assertEquals("Unable to delete " + folder.getAbsolutePath(),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void pastItsSizeTheMapDropsAndDeletesItsOldestItem() throws Exception {
        File song = cachedFile("oldest", "oldest.mp3");
        // Fills the map exactly: oldest plus the default size minus 1 new keys, so the next key
        // makes one too many.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setCacheFlag("k" + i, false);
        }
        assertTrue(service.hasCacheEntry("oldest"));
        service.setCacheFlag("newest", false);
        // DELETED arrives as a broadcast, hence the wait.
        runUntil(() -> got("DELETED"));

        assertFalse(service.hasCacheEntry("oldest"));
        // Only the oldest goes; k1, the next oldest, stays.
        assertTrue(service.hasCacheEntry("k1"));
        assertFalse(song.exists());
        assertEquals("oldest", last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void everyStatusChangeIsBroadcast() throws Exception {
        service.setStatus("k1", CacheStatus.QUEUED);
        // Repeating the same status causes no broadcast, so three calls give two.
        service.setStatus("k1", CacheStatus.QUEUED);
        service.setProgressWithStatus("k1", 3, CacheStatus.DOWNLOADING);
        Harness.runStartedServices();
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), actions(received));
        // The status broadcast names its item in FILE and gives the status by its enum name.
        assertEquals("k1", received.get(1).getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(P + "extra.STATUS"));
    }
}
