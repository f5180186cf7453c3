/*
 * Drives AudioService as the app's screens do. The service is bound after a START intent and given
 * a three-track playlist, then PLAY, stop and other intents go through the controller. The main
 * looper's clock is advanced so that Robolectric's MediaPlayer shadow prepares, plays and finishes
 * tracks. setUp registers each source's length and preparation delay in milliseconds, which fixes
 * the timings the tests rely on. Results are read from the local broadcasts the service sends, the
 * playlist's state and the service's getters, and every action, extra and broadcast name is built
 * from the prefix X.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound with START, then PLAY, PAUSE, ... intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This prefix comes before "audio.action.", "extra." and "broadcast." in every name the tests
     * send or match.
     */
    private static final String X = "com.beldevik.myapp.";
    /**
     * ID serves both as the playlist id and as the asset folder that track1.mp3 is opened from.
     */
    private static final String ID = "Audio524561/playlist_964923_647135_524561";
    private static final String SONG = "http://localhost:8765/files/song1.mp3";
    private static final String STREAM = "http://localhost:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // What a device's decoder knows of each source. MediaPlayer gets an asset as a part of the
        // package file, so the host knows it by its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(ID + "/track1.mp3");
        // The asset track lasts 3000 ms and is ready at once, which is why getDuration reports
        // 3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        afd.close();
        // Both URL sources last 2000 ms and take 100 ms to prepare; the 200 ms idle in play covers
        // that delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(2000, 100));

        IntentFilter filter = new IntentFilter();
        // The broadcast names here take the same X + "broadcast." form that sent matches against.
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The same START intent is used both to build the service and to bind it.
        Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class).putExtra(X + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        // Track types come out as index 0 asset, 1 url and 2 stream.
        playlist = build(ID, "track1.mp3", SONG, STREAM);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        DataSource.reset();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist build(String id, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Audio524561");
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = X + "Audio524561";
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
            // The type is chosen from the file name: for example, "track1.mp3" becomes asset, SONG
            // becomes url and STREAM becomes stream.
            types[i] = files[i].startsWith("http") ? (files[i].equals(STREAM) ? "stream" : "url") : "asset";
        }
        return builder.setTracks(files, titles, new String[files.length], types).build();
    }

    private void send(Intent intent) {
        // idle(0) runs only the tasks that are due now and does not advance the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void play(int index) {
        send(new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", index).putExtra(X + "extra.PLAYER_TYPE", 0));
        idle(200);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The extras of the broadcasts received so far with that action, in order. */
    private List<Object> sent(String broadcast, String extra) {
        List<Object> values = new ArrayList<Object>();
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "broadcast." + broadcast)) {
                // The value is null when an intent has no extras or lacks the key, so
                // sent("TRACK_CHANGED", "none") simply counts TRACK_CHANGED broadcasts.
                values.add(intent.getExtras() != null ? intent.getExtras().get(X + "extra." + extra) : null);
            }
        }
        return values;
    }

    private Object last(String broadcast, String extra) {
        List<Object> values = sent(broadcast, extra);
        // Returns the extra from the latest matching broadcast, or null if none arrived.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    public void playPreparesThenPlaysTheTrackWithItsTitleAndPosition() {
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Title 0"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", "none").size());
        idle(1000);
        // After 1000 ms more of the 3000 ms track, the reported position has reached at least
        // 1000.
        assertTrue((Integer) last("POSITION_CHANGED", "SEEK_POSITION") >= 1000);
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(3000, service.getDuration());

        // The content intent of the foreground notification opens the playlist's owner class and
        // marks that it came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(X + "Audio524561", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aFailingSourceReportsAnErrorAndStops() {
        // A missing asset, and a stream whose server goes away while it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(STREAM)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        service.setPlaylist(build(ID, "missing.mp3", STREAM));
        play(0);
        // missing.mp3 has no asset, so the service stops right after Preparing and its error
        // message names the file.
        assertEquals(Arrays.asList("Preparing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        assertTrue(((String) last("ERROR", "ERROR_MESSAGE")).contains("missing.mp3"));
        // The list is cleared so that the stream's broadcasts are counted on their own.
        received.clear();
        play(1);
        idle(1000);
        // The stream plays once its 100 ms preparation ends and stops at the server error at 500
        // ms, giving exactly one ERROR.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndThenPlays() {
        service.setPlaylist(build("Audio524441/playlist_964923_647135_524441", "track1.mp3"));
        // The current playlist's id differs from the PLAYLIST_ID sent with PLAY, so the service
        // starts this load intent instead of playing.
        Intent load = new Intent(X + "Audio524561.PlaylistManager.action.LOAD").setClassName(app, X + "Audio524561_PlaylistManager");
        send(new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.PLAYER_TYPE", 0)
                .putExtra(X + "extra.PLAYLIST_ID", ID)
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Nothing plays and no state is broadcast until the requested playlist arrives.
        assertTrue(sent("STATE_CHANGED", "STATE").isEmpty());

        // Once the playlist is delivered, the pending PLAY of index 1 goes ahead, and index 1 is
        // SONG.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertSame(playlist, service.getPlaylist());
        assertEquals(SONG, service.getCurrentItem().uri);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // SONG ends 2100 ms after PLAY, which falls inside the 200 ms plus 2000 ms of idling, and
        // ONE_TRACK keeps index 1 playing.
        play(1);
        idle(2000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The stream at the last index ends, and ALL_TRACKS wraps playback to index 0.
        play(2);
        idle(2000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 0 began about 100 ms before the end of the previous wait, so its 3000 ms finish
        // inside this one, and OFF still moves on to the next track, index 1.
        idle(3000);
        assertEquals(1, playlist.getCurrentIndex());
        play(2);
        idle(2000);
        // With OFF, the end of the last track stops playback instead of wrapping.
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void playWithoutIndexPlaysTheCurrentTrackOrTheFirst() {
        // An index of -1 with no track chosen yet plays the first track.
        play(-1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Title 0", service.getNowPlayingText());
        send(service.getStopAction());
        // With index 2 set as current, PLAY with -1 plays that track, which is STREAM.
        playlist.setCurrentIndex(2);
        play(-1);
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
