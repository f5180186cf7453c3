/*
 * Drives AudioCacheService through its start commands and public methods, and checks the
 * broadcasts it sends, the cache entries it keeps and the files it writes. Each test begins with a
 * new service bound to the index file INDEX and waits for that index to finish loading. Commands
 * go through command, which first clears the recorded broadcasts. runUntil then pumps the main
 * looper and hands each recorded service start to one reused instance of the matching worker
 * class, so downloads, saves and loads run as their own services. Starts for any other class are
 * kept in otherStarts. One HTTP server on port 8765, serving files from stubs/server, is shared by
 * every test in the class.
 */
package com.beldevik.myapp;

import static com.beldevik.myapp.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs, started as the app starts them, with its workers run as the system
 * would run them (one instance each, their own threads), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The port here must match the one startServer passes to StandInServer, since every URI below
     * is built from BASE.
     */
    private static final String BASE = "http://localhost:8765/";
    private static final String SONG = BASE + "files/song1.mp3";
    /**
     * The service is made current with this index in startCacheService, and
     * aDownloadForAnotherIndexIsRecordedThere reads the same file back directly.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * start compares a started intent's component class name against these classes. A start for
     * any class not listed is recorded in otherStarts and not run.
     */
    private static final List<Class<? extends Service>> WORKERS = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
    private static StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * command and startCacheService clear this list, so find and statuses see only the broadcasts
     * sent since the latest command.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * This list is never cleared within a test: downloadCachesTheTrackAndTheIndexKeepsIt expects
     * one entry after the first download and two after the second request.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Each worker class gets one instance, built the first time an intent starts it and reused by
     * later starts; tearDown destroys each one.
     */
    private final Map<Class<?>, Service> workers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StandInServer(8765, new File("stubs/server"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Storage is set back to mounted before every test, because
        // downloadOfAPageOrWithNoServerOrStorageFails unmounts it, and startDownload returns false
        // when storage is unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Any action that find or statuses looks for must be added here, or LocalBroadcastManager
        // never delivers it to the receiver.
        for (String action : new String[] {BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ERROR,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_CANCELLED, BROADCAST_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The workers were built outside any controller the test keeps, so each one's onDestroy is
        // called directly.
        for (Service worker : workers.values()) {
            worker.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // As a screen does when it binds the service: the shared index file becomes current and loads.
    private void startCacheService() {
        // Sets the class-wide cache entry for INDEX to null before the start, so the service does
        // not begin with a map left over from an earlier test or start.
        AudioCacheService.putCache(INDEX, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and its serviceReference yields the AudioCacheService
        // instance the tests call into.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        // Clearing the list first means the LOADED or ERROR awaited next comes from this load and
        // not from an earlier start.
        broadcasts.clear();
        service.setCurrentFile(INDEX);
        // The wait ends on either outcome, so a failed load does not stop startCacheService by
        // itself.
        runUntil(() -> find(BROADCAST_LOADED) != null || find(BROADCAST_ERROR) != null);
    }

    private void command(Intent intent) {
        broadcasts.clear();
        // Every command is delivered with flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    /**
     * Runs the started services, the main looper and the workers' threads until done holds.
     */
    private void runUntil(BooleanSupplier done) {
        // Each round idles the main looper, runs every queued service start, checks done, and then
        // sleeps 5 ms so the other threads can make progress; after 2000 rounds the wait fails,
        // which is about 10 s of sleeping.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // The queue is read again after each start, so a start queued by a worker while it
            // handles its own intent also runs in this round.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            if (done.getAsBoolean()) {
                return;
            }
            // The limit is checked after done, so a condition first met in the last allowed round
            // still passes: i = 1999 passes, and i = 2000 fails.
            assertTrue("timed out", i < 2000);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void start(Intent intent) {
        for (Class<? extends Service> type : WORKERS) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                Service worker = workers.get(type);
                if (worker == null) {
                    worker = Robolectric.buildService(type).create().get();
                    workers.put(type, worker);
                }
                // Workers get the same flags and startId as commands sent to the cache service.
                worker.onStartCommand(intent, 0, 1);
                return;
            }
        }
        // For example, the autoplay PendingIntent aimed at AudioService ends up here when the
        // service sends it.
        otherStarts.add(intent);
    }

    private Intent await(String action) {
        // Returns the first matching broadcast since the last clear, and waits until one arrives.
        runUntil(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns EXTRA_STATUS values in arrival order, for example QUEUED, DOWNLOADING, DOWNLOADED
     * for a completed download.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST_STATUS_CHANGE)) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadCachesTheTrackAndTheIndexKeepsIt() {
        // The cache service sends this immutable PendingIntent when EXTRA_AUTOPLAY is set, and it
        // shows up as the first entry of otherStarts.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("play").setClassName(app, "com.beldevik.myapp.AudioService"), PendingIntent.FLAG_IMMUTABLE);
        Intent downloadAndPlay = download(SONG).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play);
        command(downloadAndPlay);
        // DOWNLOADING was sent earlier in the same run; command cleared the list, so it is still
        // there to check after DOWNLOADED.
        String path = await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertNotNull(find(BROADCAST_DOWNLOADING));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // The cached copy must have the same byte count as the file the server serves.
        assertEquals(new File("stubs/server/files/song1.mp3").length(), new File(path).length());
        assertTrue(service.isInCache(SONG));
        CacheItem item = service.getCacheItem(SONG);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(path, service.getPath(item.fileName));
        assertEquals("play", otherStarts.get(0).getAction());

        // Asked again, it is already there: played at once, and the download notification is gone.
        command(downloadAndPlay);
        assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // The second request sends the autoplay intent again without downloading, which brings the
        // count to 2.
        assertEquals(2, otherStarts.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        command(new Intent(ACTION_SAVE_CACHE));
        await(BROADCAST_SAVED);
        // Started anew, the service loads its index back.
        controller.destroy();
        startCacheService();
        assertNotNull(find(BROADCAST_LOADED));
        assertTrue(service.isCached(SONG));
        assertEquals(path, service.getPath(SONG));
    }

    @Test
    public void downloadOfAPageOrWithNoServerOrStorageFails() throws IOException {
        // Each URI gets its own command, so the ERROR awaited belongs to that URI's download.
        for (String uri : new String[] {BASE + "files/page.html", BASE + "files/none.mp3"}) {
            command(download(uri));
            assertNotNull(await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        }
        // With no storage to write to, nothing is sent off and the download notification goes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Calling startDownload directly queues no worker, and its false return shows that nothing
        // was sent off.
        assertFalse(service.startDownload(SONG, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The finally block starts a new server on the same port, so later tests in the class
        // still reach BASE.
        server.stop();
        try {
            command(download(SONG));
            await(BROADCAST_ERROR);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(SONG).status);
        } finally {
            startServer();
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The test only waits for DOWNLOADING, so the cancel arrives while this download is still
        // running.
        String stream = BASE + "stream";
        command(download(stream));
        String path = await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH);
        service.cancelDownload(stream);
        // This waits for a CANCELLED status change rather than a particular broadcast action.
        runUntil(() -> statuses().contains("CANCELLED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(stream).status);
        // The partly written file at the path reported by DOWNLOADING has been removed.
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        command(download(SONG));
        File file = new File(await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));

        // A file that can't be deleted (here a folder with a file in it) stays cached.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        command(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, SONG));
        // The error message names the path that could not be deleted.
        assertTrue(await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains(file.getPath()));
        assertTrue(service.isCached(SONG));

        assertTrue(new File(file, "x").delete() && file.delete());
        // An empty regular file is put back at the same path so that the second delete can
        // succeed.
        new FileOutputStream(file).close();
        command(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, SONG));
        assertEquals(file.getPath(), await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));

        // Nothing to delete for a track that was never downloaded.
        assertFalse(service.deleteCachedFile(BASE + "files/song2.mp3"));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
        command(download(SONG));
        // The index is switched while the download is still running, before DOWNLOADED arrives.
        service.setCurrentFile("next.dat");
        String path = await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        // The entry goes to INDEX, both in its saved file and in the class-wide map, and not into
        // the map that is now current.
        assertFalse(service.isInCache(SONG));
        assertEquals(path, AudioCacheLoader.read(app, INDEX).getPath(SONG));
        assertTrue(AudioCacheService.getCache(INDEX).isDownloaded(SONG));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aScreensOldIndexIsMergedInAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(SONG, "/old/song1.mp3");
        old.setDownloaded(SONG, true);
        // The old index is written under its own name with the same writer the service uses for
        // saving.
        AudioCacheSaver.write(app, "Audio524441_cache.dat", old);
        service.loadAndMerge("Audio524441_cache.dat");
        // LOADED carries the name of the file that was merged in.
        assertEquals("Audio524441_cache.dat", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached(SONG));
        assertEquals("/old/song1.mp3", service.getPath(SONG));
        // runUntil keeps running queued starts until that file has been removed.
        runUntil(() -> !app.getFileStreamPath("Audio524441_cache.dat").exists());

        // Not looked for again.
        service.loadAndMerge("Audio524441_cache.dat");
        // After the second call, no service start has been queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mapReportsStatusChangesAndMergesTheNewerEntries() {
        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath("a", "/a.mp3");
        older.setDownloaded("a", true);
        older.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        older.setStatus("b", CacheItem.CacheStatus.READY);
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus("a", CacheItem.CacheStatus.PLAYING);
        newer.setStatus("c", CacheItem.CacheStatus.QUEUED);
        HashSet<String> heard = new HashSet<>();
        // The listener records each notification as "key=status".
        older.statusListener = (key, status) -> heard.add(key + "=" + status);

        // Setting a status equal to the current one sends no notification.
        older.setStatus("b", CacheItem.CacheStatus.READY);
        assertTrue(heard.isEmpty());
        // "a" changes from DOWNLOADED to PLAYING and "c" is new, so both are heard. "b" is missing
        // from newer and keeps READY, and "a" keeps its path and downloaded flag.
        older.merge(newer);
        assertEquals(new HashSet<>(Arrays.asList("a=PLAYING", "c=QUEUED")), heard);
        assertEquals("/a.mp3", older.getPath("a"));
        assertTrue(older.isDownloaded("a"));
        assertEquals(CacheItem.CacheStatus.READY, older.getStatus("b"));
        assertTrue(older.contains("c"));
    }
}
