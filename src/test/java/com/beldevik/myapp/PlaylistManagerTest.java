/*
 * Drives the playlist manager services under Robolectric the way a screen does: each test builds
 * an action Intent for one screen's manager, starts the service with it, and then polls the local
 * broadcasts that the receiver registered in setUp collects into received. The list is cleared
 * before each start, because await returns the first matching broadcast it finds. The expansion
 * tests hand a manager and the AudioService the same empty shell through the static setters in
 * MANAGERS, and read the result back through the matching getters. The server and audio fields are
 * released in tearDown.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The jobs of the playlist managers, started with Intents and read from their local broadcasts, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, so EXTRA + "FILENAME" and EXTRA + "STATUS" name the keys that the
     * managers read and write.
     */
    private static final String EXTRA = "com.beldevik.myapp.PlaylistManager.extra.";
    private static final String FILE = "Audio524464_playlist.json";
    /**
     * The id that shell("Audio524464") also builds, so playlist() and that screen's shell share
     * one id.
     */
    private static final String ID = "Audio524464/playlist_964923_647135_524464";

    /**
     * Filled by the receiver on the main looper and searched by await; only the test thread
     * touches it, after the looper has been idled.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Context context;
    private StandInServer server;
    /**
     * Kept in a field so that tearDown can destroy the service even when an assertion fails
     * partway through.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for five broadcast names on every screen in ScreenHost.SCREENS, so a broadcast
        // sent under the wrong screen's prefix is still caught and shows up in await's failure
        // message.
        for (String screen : ScreenHost.SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction("com.beldevik.myapp." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // The server and audio fields stay null in tests that never start them, hence the checks.
        if (audio != null) audio.destroy();
    }

    private static Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent("com.beldevik.myapp." + screen + ".PlaylistManager.action." + action);
        // Intents without a filename, such as CANCEL, carry no FILENAME extra at all, not a null
        // one.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent) {
        // Makes the action Intent explicit, so Robolectric builds the given manager class with it.
        intent.setClass(context, manager);
        ServiceController<T> controller = Robolectric.buildService(manager, intent).create();
        // Flags 0 and start id 1; later intents to the same controller use start ids 2 and 3 to
        // stay distinct.
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits for the broadcast that ends with the given name; the manager works on its own thread. */
    private Intent await(String broadcast) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds, before failing with every broadcast
        // received so far.
        for (int i = 0; i < 1000; i++) {
            // LocalBroadcastManager delivers on the main looper, so without this idle the receiver
            // would never run.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : received) {
                if (b.getAction().endsWith("broadcast." + broadcast)) return b;
            }
            // Gives the manager's worker thread time to finish and post its broadcast.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        // Two tracks, one asset and one URL, so a save and load must keep both kinds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "name");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "com.beldevik.myapp.Audio524464";
        return builder.setTracks(new String[] {"track1.mp3", "http://localhost:8765/files/song1.mp3"},
                new String[] {"One", "Two"}, new String[] {"d1", "d2"}, new String[] {"asset", "url"}).build();
    }

    /** The empty shell a screen hands over before an EXPAND. */
    private static Playlist shell(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // For "Audio524464", substring(5) is "524464", which gives ID above; every screen's shell
        // follows the same pattern.
        builder.id = screen + "/playlist_964923_647135_" + screen.substring(5);
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "com.beldevik.myapp." + screen;
        return builder.build();
    }

    private static Intent expand(String screen) {
        String res = screen + "_track_";
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = intent(screen, "EXPAND", screen + "_playlist.json");
        for (String[] kind : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // getIdentifier returns 0 when a screen has no array of that name, so the manager
            // would receive 0 as the resource id.
            intent.putExtra(EXTRA + kind[0] + "_RES_ID", c.getResources().getIdentifier(res + kind[1], "array", c.getPackageName()));
        }
        // Makes the manager save after expanding, which the test waits for as PLAYLIST_SAVED
        // before loading.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Each screen's manager, with the static calls that its screen hands the shell over and reads the list with. */
    private static final Object[][] MANAGERS = {
        {Audio524441_PlaylistManager.class, (Consumer<Playlist>) Audio524441_PlaylistManager::setPlaylist, (Supplier<Playlist>) Audio524441_PlaylistManager::getPlaylist, 3},
        {Audio524464_PlaylistManager.class, (Consumer<Playlist>) Audio524464_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio524464_PlaylistManager::getCurrentPlaylist, 4},
        {Audio524521_PlaylistManager.class, (Consumer<Playlist>) Audio524521_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio524521_PlaylistManager::getCurrentPlaylist, 3},
        {Audio524541_PlaylistManager.class, (Consumer<Playlist>) Audio524541_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio524541_PlaylistManager::getCurrentPlaylist, 3},
        {Audio524561_PlaylistManager.class, (Consumer<Playlist>) Audio524561_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Audio524561_PlaylistManager::getLastPlaylist, 3},
    };

    /**
     * Each manager expands its screen's arrays (fetching a playlist entry's tracks), hands the
     * expanded list to the playback service that holds the shell, saves the list and loads it back.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void eachManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
        // The URL tracks and the M3U that expanding fetches are served on port 8765, the port of
        // ScreenHost.SERVER.
        server = new StandInServer(8765, new File("stubs/server"));
        server.start();
        // Created but never started; the test hands it the shell directly through setPlaylist.
        audio = Robolectric.buildService(AudioService.class).create();
        for (Object[] m : MANAGERS) {
            Class<? extends Service> manager = (Class<? extends Service>) m[0];
            // The first 11 characters of the class name, such as "Audio524441" from
            // "Audio524441_PlaylistManager", name its screen.
            String screen = manager.getSimpleName().substring(0, 11);
            Playlist shell = shell(screen);
            ((Consumer<Playlist>) m[1]).accept(shell);
            // The service holds the same shell object, so the assertSame below shows that the
            // manager's expanded list reached the service.
            audio.get().setPlaylist(shell);
            received.clear();
            start(manager, expand(screen));

            // Only the broadcasts since the clear count, so an earlier manager's PLAYLIST_EXPANDED
            // cannot satisfy this wait.
            Intent expandedBroadcast = await("PLAYLIST_EXPANDED");
            assertEquals("com.beldevik.myapp." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expandedBroadcast.getAction());
            assertEquals(shell.id, expandedBroadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = ((Supplier<Playlist>) m[2]).get();
            // The fourth column of MANAGERS gives each screen's expected track count, 4 for
            // Audio524464 and 3 for the others.
            assertEquals(m[3], expanded.size());
            assertSame(expanded, audio.get().getPlaylist());
            for (int i = 0; i < expanded.size(); i++) {
                // Each track is either an asset or a URL on the server; the URI is the failure
                // message.
                assertTrue(expanded.getUri(i), expanded.getItem(i).isAsset() || expanded.getUri(i).startsWith(ScreenHost.SERVER));
            }
            assertEquals(shell.ownerClass, expanded.ownerClass);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            // Waiting for the save ensures that the file exists before the LOAD below reads it.
            await("PLAYLIST_SAVED");

            ((Consumer<Playlist>) m[1]).accept(shell);
            received.clear();
            // The shell was handed over again, so the list read next can match expanded only if
            // the LOAD restored it from the file; 86400000 ms is a 24-hour max age.
            start(manager, intent(screen, "LOAD", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(shell.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(((Supplier<Playlist>) m[2]).get().matches(expanded));
        }
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws Exception {
        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", FILE));
        // Nothing has saved FILE in this test, so the LOAD is expected to report NOT_FOUND rather
        // than an error.
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));

        received.clear();
        // An empty filename is expected to fail as ERROR_LOADING rather than NOT_FOUND.
        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", ""));
        assertEquals("ERROR_LOADING", status(await("ERROR")));
    }

    @Test
    public void freshnessIsTheSaveTimeAgainstMaxAge() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the save time back 25 hours and rewrites the file, so that only its age differs
        // from a fresh save.
        json.put("savedAt", json.getLong("savedAt") - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", FILE));
        // A LOAD with no MAX_AGE_MILLISECS extra is expected to treat the 25-hour-old file as
        // STALE.
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));

        received.clear();
        // The same file loads when the intent comes from createLoadIntent.
        start(Audio524464_PlaylistManager.class, Audio524464_PlaylistManager.createLoadIntent(context, FILE));
        await("PLAYLIST_LOADED");
    }

    @Test
    public void saveWritesAFileThatLoadsBackEqual() throws Exception {
        Playlist playlist = playlist();
        // A current index of 1 checks that the saved file keeps the position, not only the tracks.
        playlist.setCurrentIndex(1);
        Audio524464_PlaylistManager.setCurrentPlaylist(playlist);

        start(Audio524464_PlaylistManager.class, intent("Audio524464", "SAVE", FILE));

        // The saved broadcast names the file it wrote.
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertTrue(file.toPlaylist(context).matches(playlist));
        assertEquals(1, file.toPlaylist(context).getCurrentIndex());
    }

    /** An expand queued after a cancel on the same manager is reported once, as cancelled. */
    @Test
    @SuppressWarnings("unchecked")
    public void anExpandAfterACancelIsReportedOnlyAsCancelled() throws Exception {
        for (Object[] m : MANAGERS) {
            Class<? extends Service> manager = (Class<? extends Service>) m[0];
            String screen = manager.getSimpleName().substring(0, 11);
            ((Consumer<Playlist>) m[1]).accept(shell(screen));
            received.clear();
            // CANCEL runs first with start id 1, so nothing is expanding when it arrives; the
            // EXPAND and SAVE follow on the same controller.
            ServiceController<? extends Service> controller = start(manager, intent(screen, "CANCEL", null));
            controller.withIntent(expand(screen)).startCommand(0, 2);
            // the manager's queue runs one intent at a time, so the save ends after the expand
            controller.withIntent(intent(screen, "SAVE", screen + "_playlist.json")).startCommand(0, 3);
            // The save runs after the expand, so once it is reported, every broadcast of the
            // expand has been received.
            await("PLAYLIST_SAVED");

            List<String> errors = new ArrayList<String>();
            for (Intent b : received) {
                if (b.getAction().endsWith("broadcast.ERROR")) errors.add(status(b));
            }
            // The screen names the failing manager; exactly one ERROR, CANCELLED_EXPANDING, is
            // allowed, with no second report of the same expand.
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), errors);
        }
    }

    @Test
    public void cancelDuringAnExpandIsReported() throws Exception {
        // a server that takes the request and never answers, so the expand is still running
        ServerSocket hanging = new ServerSocket(8765);
        try {
            Audio524464_PlaylistManager.setCurrentPlaylist(shell("Audio524464"));
            ServiceController<Audio524464_PlaylistManager> manager = start(Audio524464_PlaylistManager.class, expand("Audio524464"));
            // accept gives up with a SocketTimeoutException after 10 seconds if the manager never
            // connects.
            hanging.setSoTimeout(10000);
            Socket request;
            // the manager's request for the M3U, not a connection left over from another test
            do {
                // Each connection is tested by reading its first line, the HTTP request line,
                // which must name list.m3u.
                request = hanging.accept();
            } while (!new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("list.m3u"));

            // Sent while the manager still waits on the unanswered request, so the cancel hits a
            // running expand.
            manager.withIntent(intent("Audio524464", "CANCEL", null)).startCommand(0, 2);

            assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
            // Closing the held connection lets the manager's request end.
            request.close();
        } finally {
            // Frees port 8765 for later tests even when an assertion fails.
            hanging.close();
        }
    }
}
