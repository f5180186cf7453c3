package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.List;

/** The jobs of the playlist managers, started with Intents and read from their local broadcasts, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.beldevik.myapp.PlaylistManager.extra.";
    private static final String FILE = "Audio524464_playlist.json";
    private static final String ID = "Audio524464/playlist_964923_647135_524464";

    private final List<Intent> received = new ArrayList<Intent>();
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio524464", "Audio524541"}) {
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
    }

    private static Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent("com.beldevik.myapp." + screen + ".PlaylistManager.action." + action);
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent) {
        intent.setClass(context, manager);
        ServiceController<T> controller = Robolectric.buildService(manager, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits for the broadcast that ends with the given name; the manager works on its own thread. */
    private Intent await(String broadcast) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : received) {
                if (b.getAction().endsWith("broadcast." + broadcast)) return b;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "name");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "com.beldevik.myapp.Audio524464";
        return builder.setTracks(new String[] {"track1.mp3", "http://localhost:8765/files/song1.mp3"},
                new String[] {"One", "Two"}, new String[] {"d1", "d2"}, new String[] {"asset", "url"}).build();
    }

    /** The empty shell the screen hands over before an EXPAND. */
    private static Playlist shell(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = "com.beldevik.myapp.Audio524464";
        return builder.build();
    }

    private static Intent expand(String screen) {
        String res = screen + "_track_";
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = intent(screen, "EXPAND", screen + "_playlist.json");
        for (String[] kind : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + kind[0] + "_RES_ID", c.getResources().getIdentifier(res + kind[1], "array", c.getPackageName()));
        }
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAFreshFileBroadcastsLoadedAndHoldsThePlaylist() throws Exception {
        Playlist saved = playlist();
        new Playlist.PlaylistFile(saved).save(context, FILE);

        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(ID, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(Audio524464_PlaylistManager.getCurrentPlaylist().matches(saved));
        assertEquals(PlaylistStatus.FRESH, Audio524464_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws Exception {
        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", FILE));
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));

        received.clear();
        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", ""));
        assertEquals("ERROR_LOADING", status(await("ERROR")));
    }

    @Test
    public void freshnessIsTheSaveTimeAgainstMaxAge() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("savedAt", json.getLong("savedAt") - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        start(Audio524464_PlaylistManager.class, intent("Audio524464", "LOAD", FILE));
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));

        received.clear();
        start(Audio524464_PlaylistManager.class, Audio524464_PlaylistManager.createLoadIntent(context, FILE));
        await("PLAYLIST_LOADED");
    }

    @Test
    public void saveWritesAFileThatLoadsBackEqual() throws Exception {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(1);
        Audio524464_PlaylistManager.setCurrentPlaylist(playlist);

        start(Audio524464_PlaylistManager.class, intent("Audio524464", "SAVE", FILE));

        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertTrue(file.toPlaylist(context).matches(playlist));
        assertEquals(1, file.toPlaylist(context).getCurrentIndex());
    }

    @Test
    public void expandFetchesTheM3uEntriesAndSaves() throws Exception {
        StandInServer started = new StandInServer(8765, new File("stubs/server"));
        started.start();
        server = started;
        Audio524464_PlaylistManager.setCurrentPlaylist(shell(ID));

        start(Audio524464_PlaylistManager.class, expand("Audio524464"));

        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio524464_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("track1.mp3", expanded.getUri(0));
        assertEquals("http://localhost:8765/files/song1.mp3", expanded.getUri(2));
        assertEquals("http://localhost:8765/files/song2.mp3", expanded.getUri(3));
        assertEquals("com.beldevik.myapp.Audio524464", expanded.ownerClass);
        await("PLAYLIST_SAVED");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertTrue(file.toPlaylist(context).matches(expanded));
    }

    @Test
    public void expandWithTheServerDownIsAnError() throws Exception {
        Audio524541_PlaylistManager.setCurrentPlaylist(shell("Audio524541/playlist_964923_647135_524541"));

        start(Audio524541_PlaylistManager.class, expand("Audio524541"));

        assertEquals("ERROR_EXPANDING", status(await("ERROR")));
        assertFalse(context.getFileStreamPath("Audio524541_playlist.json").exists());
    }

    @Test
    public void cancelDuringAnExpandIsReported() throws Exception {
        // a server that takes the request and never answers, so the expand is still running
        ServerSocket hanging = new ServerSocket(8765);
        try {
            Audio524464_PlaylistManager.setCurrentPlaylist(shell(ID));
            ServiceController<Audio524464_PlaylistManager> manager = start(Audio524464_PlaylistManager.class, expand("Audio524464"));
            hanging.setSoTimeout(10000);
            Socket request;
            // the manager's request for the M3U, not a connection left over from another test
            do {
                request = hanging.accept();
            } while (!new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("list.m3u"));

            manager.withIntent(intent("Audio524464", "CANCEL", null)).startCommand(0, 2);

            assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
            request.close();
        } finally {
            hanging.close();
        }
    }
}
