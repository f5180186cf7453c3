package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of a screen run under Robolectric: the system that starts and binds the app's
 * services, the outside server the remote tracks live on (the stand-in of stubs/), and what a
 * device's decoder knows of the app's data sources.
 */
public class ScreenHost {
    static final String[] SCREENS = {"Audio524441", "Audio524464", "Audio524521", "Audio524541", "Audio524561"};
    static final String SERVER = "http://localhost:8765/";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists a bindService among the started services; a device never starts a service for a bind. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    StandInServer server;
    ActivityController<? extends Activity> controller;
    private long clock = System.currentTimeMillis();

    /** Starts the stand-in server, the bound services and the decoder's media info. */
    ScreenHost() throws IOException {
        server = new StandInServer(8765, new File("stubs/server"));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        giveMediaInfo();
        startServices();
    }

    private void startServices() {
        bindable(AudioService.class, new Intent("com.beldevik.myapp.audio.action.START", null, app, AudioService.class), true);
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class), false);
    }

    /** Ends the screen and the app's services, as when the app's process ends; the app's files and preferences stay. */
    void newProcess() {
        endScreenAndServices();
        services.clear();
        bindIntents.clear();
        startServices();
    }

    /**
     * Each track of the five screens' arrays and of the served playlists, as a decoder knows it: the
     * files' lengths are their MP3 frames' (1152 samples at 22050 Hz each): 41 frames for the assets,
     * 79 for song1.mp3 and 117 for song2.mp3; the live stream has no end.
     */
    private void giveMediaInfo() throws IOException {
        // MediaPlayer gets an asset as a part of the package file: the decoder knows it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Resources res = app.getResources();
        for (String screen : SCREENS) {
            String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", app.getPackageName()));
            for (String file : files) {
                if (!file.startsWith("http")) {
                    AssetFileDescriptor afd = app.getAssets().openFd(screen + "/playlist_964923_647135_" + screen.substring(5) + "/" + file);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                            new ShadowMediaPlayer.MediaInfo(1071, 0));
                    afd.close();
                }
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "files/song1.mp3"), new ShadowMediaPlayer.MediaInfo(2064, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "files/song2.mp3"), new ShadowMediaPlayer.MediaInfo(3056, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    /** Creates a service the screens bind, and answers their bindService with its binder. */
    private void bindable(Class<? extends Service> type, Intent intent, boolean byDefault) {
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type.getName(), service);
        bindIntents.add(new Intent.FilterComparison(intent));
        IBinder binder = service.onBind(intent);
        ComponentName name = new ComponentName(app, type);
        if (byDefault) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    /** Starts a screen as the launcher does, and runs it until its work settles. */
    <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Class<T> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen).putExtras(extras);
        controller = Robolectric.buildActivity(screen, intent).setup();
        runFor(300);
        return (T) controller.get();
    }

    /** Runs the main looper and delivers the intents started for the app's services until done holds. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    /** Runs the host for about this many milliseconds of real time. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(5);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** The host's clock moves on with real time, as a device's does. */
    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(started))) {
                continue;
            }
            String name = started.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(started, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's text of the view with this id. */
    String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The screen's track list, laid out so that each row has its view. */
    private RecyclerView laidOutList() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows' titles, top to bottom. */
    List<String> rowTitles() {
        RecyclerView list = laidOutList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        return titles;
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    /** The titles in the order that the playback service plays them. */
    List<String> playOrder() {
        Playlist playlist = audioService().getPlaylist();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /**
     * Turns shuffle on from its indicator while the first row plays (off and on again while the
     * order that plays is still the one shown, as a shuffle may keep it), then checks that the
     * rows show the order that plays, also after leaving and coming back and after a rotation.
     */
    void shuffleWhilePlaying() {
        tapRow(0);
        List<String> shown = rowTitles();
        int taps = 0;
        do {
            View indicator = controller.get().findViewById(R.id.indicator_shuffle);
            if (audioService().getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
                indicator.performClick();
            }
            indicator.performClick();
            runFor(100);
        } while (playOrder().equals(shown) && ++taps < 20);
        rowsPlayAsShown();
        controller.pause().stop().restart().start().resume();
        runFor(200);
        rowsPlayAsShown();
        controller.recreate();
        runFor(200);
        rowsPlayAsShown();
    }

    /**
     * Starts the screen anew in a new process with shuffle on, again while its rows keep the arrays'
     * order (as a shuffle may), and checks that they come up shuffled and play as shown.
     */
    void newStartIsShuffled(List<String> arrays, Runnable start) {
        int starts = 0;
        do {
            newProcess();
            start.run();
        } while (rowTitles().equals(arrays) && ++starts < 20);
        assertNotEquals(arrays, rowTitles());
        rowsPlayAsShown();
    }

    /** The rows show the order that plays, and a tapped row plays the track that it shows. */
    void rowsPlayAsShown() {
        List<String> rows = rowTitles();
        assertEquals(playOrder(), rows);
        tapRow(1);
        assertEquals(rows.get(1), audioService().getCurrentItem().title);
    }

    /** Taps row position of the track list. */
    void tapRow(int position) {
        laidOutList().findViewHolderForAdapterPosition(position).itemView.performClick();
        runFor(200);
    }

    /** Ends the screen, the services and the server. */
    void close() {
        endScreenAndServices();
        server.stop();
        DataSource.reset();
    }

    private void endScreenAndServices() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** The device's MediaStore, which Robolectric lacks: it keeps the rows it is given. */
    static List<ContentValues> mediaStore() {
        final List<ContentValues> rows = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return "audio/mpeg"; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            @Override public Uri insert(Uri u, ContentValues v) {
                rows.add(v);
                return ContentUris.withAppendedId(u, rows.size());
            }
        });
        return rows;
    }

    static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Managed dialogs as Android runs them: prepared at every show, removed for good, kept over a rotation. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, realActivity).dismissDialog(id);
        }
    }

    @ForType(value = Activity.class, direct = true)
    interface Direct {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);

        void dismissDialog(int id);
    }
}
