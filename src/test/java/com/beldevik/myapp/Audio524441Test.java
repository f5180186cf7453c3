/*
 * Robolectric tests that drive the Audio524441 screen through a ScreenHost helper, which launches
 * the activity, runs the main looper for a set time or until a condition holds, and records the
 * services it binds. Each test calls open() first, because every other helper reads the screen
 * field that open() sets. Tests then act as a user would, through buttons, the toolbar menu, row
 * context menus, dialogs and permission results. They check the AudioService state, the view texts
 * and icons, the toasts, and the media-store inserts that the host collects. setUp builds a fresh
 * host for every test, and tearDown closes it.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of Audio524441, run from the screen's start as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio524441Test {

    /**
     * The playlist id that the screen hands to the service, and also the asset folder that holds
     * track1.mp3. The track-info test opens that asset as FOLDER + "/track1.mp3".
     */
    private static final String FOLDER = "Audio524441/playlist_964923_647135_524441";
    /**
     * The URI of the live-stream row, the third row. The share text for that row ends with it.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * A new host for each test, so looper time, services and dialogs never carry over between
     * tests.
     */
    private ScreenHost host;
    /**
     * Set by open(). It must be reassigned after the controller recreates the activity, because
     * the old instance is gone.
     */
    private Audio524441 screen;
    /**
     * Media-store rows that were inserted while the screen set a sound. The sound tests wait on
     * its size and read the flags of individual entries.
     */
    private List<ContentValues> inserted;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost();
        // Taken before the screen opens, so its size counts only the inserts made by the current
        // test.
        inserted = ScreenHost.mediaStore();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        open(new Intent());
    }

    private void open(Intent extras) {
        // Each launch replaces screen. After a destroy, a test must call open() again before it
        // uses any view helper.
        screen = host.launch(Audio524441.class, extras);
    }

    private AudioService service() {
        // Looks up the AudioService instance that the host stored under the service's class name.
        // The cast assumes that entry holds the playback service.
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private Toolbar toolbar() {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    /**
     * After the click, 100 ms of looper time lets posted work and service callbacks finish before
     * the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runFor(100);
    }

    private void menu(int id) {
        // Runs the toolbar menu item as if the user had picked it, with no flags. The host then
        // runs so the screen's response is applied.
        toolbar().getMenu().performIdentifierAction(id, 0);
        host.runFor(100);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its view holders.
        // Without this, findViewHolderForAdapterPosition returns null, and the lookup on the next
        // line throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry with this title in its context menu. */
    private void rowMenu(int position, int titleRes) {
        // The long-press must be handled, otherwise the latest dialog would not be this row's
        // menu. The menu shows as a framework AlertDialog, not the support one.
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by the text of the localized string resource, not by position,
            // so the order of menu items does not matter.
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry text matches. The message names the missing title.
        throw new AssertionError("no " + screen.getString(titleRes) + " in the row menu");
    }

    private String text(int id) {
        return host.text(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int iconRes(ImageView view) {
        // Compares the drawable resource id that Robolectric recorded when it created the
        // drawable. This tells icons apart without comparing bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static PorterDuffColorFilter tint(int color) {
        // The filter that tinted icons are expected to carry: the given color with SRC_IN. For
        // example, tint(Color.WHITE) stands for a lit indicator.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. Returning null in that case lets tests
        // assert that nothing is left on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Assumes a support AlertDialog is showing. If none is, the cast or the null dereference
     * throws.
     */
    private void ok() {
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(50);
    }

    /** Write-settings is not allowed until the user allows it in the system settings. */
    private void noWriteSettings() {
        // MODE_DEFAULT on the write-settings op makes the screen ask the user first. Tests later
        // grant the WRITE_SETTINGS permission to stand for the user allowing it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    private String shared() {
        // getNextStartedActivity consumes the intent it returns, so each call reads the next
        // share. A plain-text ACTION_SEND is required before the text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openShowsTitleTintedControlsAndEveryTrackOfItsArrays() {
        open();
        assertEquals("Audio 1", screen.getSupportActionBar().getTitle().toString());
        LinearLayout controls = screen.findViewById(R.id.music_controls);
        // The play button carries a white SRC_IN tint.
        assertEquals(tint(Color.WHITE), ((ImageView) controls.findViewById(R.id.play)).getColorFilter());
        // The delayed ad load ran: the ad service's stand-in hid the ad container.
        assertFalse(ScreenHost.shown(screen.findViewById(R.id.contentAdLayout)));
        String[] titles = {"Track One", "Track Two", "Live Stream"};
        // Three rows, one for each title in the screen's track arrays, in array order.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], host.text(row(i), R.id.row_title));
        }
        // Before any track is chosen, the title reads "No track" and the time reads 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(ScreenHost.shown(screen.findViewById(R.id.pause)));
        // No playlist entry: nothing to expand, so no Refresh and no manager.
        assertNull(toolbar().getMenu().findItem(R.id.refresh));
        assertFalse(Audio524441_PlaylistManager.isLoadingOrExpanding(screen));
        // Both services are bound, the playback service holds the screen's playlist.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        // The service's playlist id equals FOLDER, so the playlist the service holds came from
        // this screen.
        assertEquals(FOLDER, service().getPlaylist().id);
    }

    @Test
    public void playFromRowThenButtonsSeekBarAndStop() {
        open();
        // Tapping the first row starts playback straight away. The service state and the screen
        // texts both reflect Track One.
        host.tapRow(0);
        assertTrue(service().isPlaying());
        assertEquals("Track One", service().getCurrentItem().title);
        assertEquals("Track One", text(R.id.track_title));
        // The asset lasts between one and two seconds, so the total shows as "0:01" in m:ss.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(ScreenHost.shown(screen.findViewById(R.id.pause)));
        // While playing, the row's state icon is the play drawable. Once paused it becomes the
        // pause drawable.
        assertEquals(R.drawable.ic_play_black_24dp, iconRes((ImageView) row(0).findViewById(R.id.row_state)));
        // 300 ms of looper time lets the progress updater move the seek bar past zero.
        host.runFor(300);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() > 0);

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(ScreenHost.shown(screen.findViewById(R.id.play)));
        assertEquals(R.drawable.ic_pause_black_24dp, iconRes((ImageView) row(0).findViewById(R.id.row_state)));
        // The position is kept here to prove that resuming continues from it rather than
        // restarting at zero.
        int paused = service().getCurrentPosition();
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getCurrentPosition() >= paused);

        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", service().getCurrentItem().title);

        // Pausing first keeps the position at exactly 1000 after the seek, so the equality below
        // holds.
        click(R.id.pause);
        // fromUser is true, as when the user drags the bar. 1000 ms is passed to the service and
        // shows as "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.runFor(100);
        assertEquals(1000, service().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // After stop the title is empty, not "No track" as it reads on opening.
        assertEquals("", text(R.id.track_title));
        assertFalse(ScreenHost.shown(screen.findViewById(R.id.pause)));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuStaySetOnNextStartAndTheListShowsThePlayOrder() {
        open();
        // Titles are captured in array order before any shuffle, for the play-order checks at the
        // end.
        List<String> arrays = host.rowTitles();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The unlit tint is saved so that later comparisons do not depend on its exact color.
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(tint(Color.WHITE), shuffle.getColorFilter());
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_shuffle);
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("Shuffle is off", toast());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click moves repeat one step: ONE_TRACK, then ALL_TRACKS, then OFF. Three clicks
        // return it to OFF. ALL_TRACKS and OFF share an icon, so the tint check after the loop
        // tells them apart.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(icons[i], iconRes(repeat));
            assertEquals(toasts[i], toast());
        }
        assertEquals(off, repeat.getColorFilter());

        // Clearing toasts lets the null check below prove that choosing modes from the menu shows
        // no toast.
        ShadowToast.reset();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertNull(toast());

        // Destroys the screen. The reopened screen must show the modes chosen last, so they
        // outlive the activity.
        host.controller.pause().stop().destroy();
        open();
        assertEquals(tint(Color.WHITE), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconRes((ImageView) screen.findViewById(R.id.indicator_repeat)));
        // Rebuilding the options menu makes its check marks reflect the stored modes.
        screen.invalidateOptionsMenu();
        host.runFor(100);
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar().getMenu().findItem(R.id.repeat_mode_single).isChecked());

        // The list shows the order that plays: after a shuffle while a track plays, and after a new start.
        host.shuffleWhilePlaying();
        host.newStartIsShuffled(arrays, () -> open());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsServerStatus() throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/track1.mp3");
        // Keyed on the same descriptor, offset and length as the asset, so the metadata retriever
        // returns these tags when the screen reads track1.
        DataSource track1 = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();

        rowMenu(0, R.string.audio_context_menu_track_info);
        // A progress dialog shows first, while the info is fetched. It is gone once
        // showingTrackInfo turns true.
        Dialog progress = shownDialog();
        assertTrue(progress instanceof ProgressDialog);
        host.runUntil(() -> screen.showingTrackInfo);
        assertFalse(progress.isShowing());
        View info = shownDialog().findViewById(R.id.scrollview);
        assertEquals("Silence", host.text(info, R.id.title_text));
        assertEquals("Nobody", host.text(info, R.id.artist_text));
        assertEquals("2019", host.text(info, R.id.year_text));
        // With no album tag the album field is hidden. An asset has no server status, so that
        // field is hidden too.
        assertFalse(ScreenHost.shown(info.findViewById(R.id.album_text)));
        assertFalse(ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
        assertEquals("A short silent asset track", host.text(info, R.id.description_text));
        ok();
        assertFalse(screen.showingTrackInfo);

        rowMenu(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> screen.showingTrackInfo);
        info = shownDialog().findViewById(R.id.scrollview);
        // The screen joins lines with the platform separator, so the expected texts use it.
        String nl = System.getProperty("line.separator");
        // For a stream, the title is the row's title, a blank line, then the current song reported
        // by the server.
        assertEquals("Live Stream" + nl + nl + "song1", host.text(info, R.id.title_text));
        String status = host.text(info, R.id.shoutcast_text);
        // Listener counts can vary between runs, so only the fixed start and end of the status are
        // compared. The status is the failure message.
        assertTrue(status, status.startsWith("Server is online" + nl + "Listeners: "));
        assertTrue(status, status.endsWith("Max listeners: 32" + nl + "Bitrate: 32 kbps"));
    }

    @Test
    public void trackInfoThatCantBeHad() throws IOException {
        open();
        // The stream server is down: the dialog shows the track's own title, no status.
        host.server.stop();
        rowMenu(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> screen.showingTrackInfo);
        View info = shownDialog().findViewById(R.id.scrollview);
        assertEquals("Live Stream", host.text(info, R.id.title_text));
        assertFalse(ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
        ok();

        // A file without tags: the playlist's title.
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Track Two", host.text(shownDialog().findViewById(R.id.scrollview), R.id.title_text));
        ok();

        // An asset that can't be opened: the progress dialog goes, and nothing else shows.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
        rowMenu(0, R.string.audio_context_menu_track_info);
        host.runFor(300);
        assertNull(shownDialog());
        assertFalse(screen.showingTrackInfo);
        // After the failure, no pending item is kept for a later retry.
        assertNull(screen.pendingItem);
        // Up again for close().
        host.server = new StandInServer(8765, new File("stubs/server"));
        host.server.start();
    }

    @Test
    public void ringtoneAfterWriteSettingsAndStoragePermissionThenOtherSounds() {
        noWriteSettings();
        open();
        rowMenu(0, R.string.audio_context_menu_ringtone);
        host.runFor(100);
        AlertDialog ask = (AlertDialog) shownDialog();
        // The first step is the screen's own question about write settings, read from the dialog's
        // message view.
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                host.text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(50);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The system settings screen is opened for this package only.
        assertEquals("package:com.beldevik.myapp", settings.getDataString());
        // The user allows it in the system settings and comes back.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Delivering the result makes the screen move on to asking for storage, as the next
        // assertion shows.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. The host then runs until the
        // first insert appears.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.runUntil(() -> inserted.size() == 1);
        host.runFor(100);
        assertEquals("Set as ringtone: Track One", toast());
        // The ringtone points at media id 1, the id given to this first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        rowMenu(1, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> inserted.size() == 2);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        host.runUntil(() -> "Set as alarm sound: Track Two".equals(toast()));
        // The third insert, made for the alarm, has IS_ALARM set.
        assertTrue(inserted.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The notification sound points at media id 2, the id of the second insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        host.runFor(100);
        assertEquals("A live stream cannot be set as alarm sound", toast());
        // The stream row is refused with a toast and adds no insert, so the count stays at three.
        assertEquals(3, inserted.size());
    }

    @Test
    public void soundStepsTheUserTurnsDown() {
        noWriteSettings();
        open();
        // Write-settings refused: the settings screen is not opened.
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        host.runFor(100);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runFor(50);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Allowed there, storage permission denied: nothing is set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        // A result of -1 is PERMISSION_DENIED, so nothing is inserted.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        host.runFor(200);
        // No external storage: the screen's toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage unmounted, the screen toasts instead of inserting, even though both
        // permissions are granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        host.runFor(200);
        assertEquals("No external storage: unable to set the alarm sound", toast());
        assertTrue(inserted.isEmpty());
    }

    @Test
    public void shareFromRowMenuAndOptionsMenu() {
        open();
        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Two", shared());
        rowMenu(2, R.string.audio_context_menu_share);
        // Sharing the stream row appends its URI to the title.
        assertEquals("Listening to Live Stream " + STREAM, shared());

        // Nothing playing, no current track: the app's name.
        menu(R.id.share);
        assertEquals("Listening to My App", shared());
        // Playing the stream makes the options-menu share name it.
        host.tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Live Stream " + STREAM, shared());
        menu(R.id.stop);
        menu(R.id.share);
        // After stop the share still names the stream, even though the title view has been
        // emptied.
        assertEquals("Listening to Live Stream " + STREAM, shared());
    }

    @Test
    public void goToCurrentTrackOnlyToasts() {
        open();
        // A track is playing, yet the item still answers only with this toast.
        host.tapRow(1);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void leavingAndComingBackKeepsTheTrackAndRotationKeepsTheInfoDialog() {
        open();
        host.tapRow(1);
        host.controller.pause().stop();
        // Stopping the activity unbinds both service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // On restart the screen rebinds and takes the current track and the playing state back
        // from the service.
        host.controller.restart().start().resume();
        host.runFor(200);
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(ScreenHost.shown(screen.findViewById(R.id.pause)));
        // Nothing to expand: the manager neither saves nor loads this playlist.
        assertFalse(host.app.getFileStreamPath("Audio524441_playlist.json").exists());

        rowMenu(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> screen.showingTrackInfo);
        // Recreating the activity replaces the instance, so screen is read again from the
        // controller.
        host.controller.recreate();
        host.runFor(200);
        screen = (Audio524441) host.controller.get();
        assertTrue(screen.showingTrackInfo);
        // The info dialog is shown again and is owned by the new activity, with the stream's
        // status fetched again.
        assertSame(screen, shownDialog().getOwnerActivity());
        View info = shownDialog().findViewById(R.id.scrollview);
        assertTrue(host.text(info, R.id.title_text).startsWith("Live Stream"));
        assertTrue(host.text(info, R.id.shoutcast_text).startsWith("Server is online"));
        assertEquals("A live stream", host.text(info, R.id.description_text));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceTheServiceIsBound() {
        // Row index 1 is played as soon as the service binds, with no tap.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.pause);
        // Coming back does not autoplay again: the paused track stays paused.
        host.controller.pause().stop().restart().start().resume();
        host.runFor(200);
        assertTrue(service().isPaused());
    }

    @Test
    public void screenRules() {
        open();
        // A row menu on a row that is not in the playlist offers nothing.
        final List<Object> added = new ArrayList<>();
        // The proxy records every ContextMenu call and returns null. Position 3 is one past the
        // last of the three rows, so nothing may be added.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    added.add(method.getName());
                    return null;
                });
        screen.populateContextMenu(menu, 3);
        assertTrue(added.isEmpty());
        // A row choice whose row has gone from the playlist.
        RoboMenuItem gone = new RoboMenuItem(3);
        gone.setGroupId(4);
        assertTrue(screen.onContextItemSelected(gone));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Another screen's playlist playing does not drive these controls, and prev/next leave it alone.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio524521/playlist_964923_647135_524521", "other");
        builder.ownerClass = Audio524521.class.getName();
        Playlist other = builder.addTracks(host.app, R.array.Audio524521_track_files, R.array.Audio524521_track_titles,
                R.array.Audio524521_track_descriptions, R.array.Audio524521_track_types).build();
        service().setPlaylist(other);
        host.app.startService(new Intent(service().getPlayAction(), null, host.app, AudioService.class));
        host.runFor(100);
        assertTrue(service().isPlaying());
        // With another owner's playlist playing, next and prev leave its index at 0, and this
        // screen shows no track and no pause button.
        click(R.id.next);
        click(R.id.prev);
        assertSame(other, service().getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        assertEquals("No track", text(R.id.track_title));
        assertFalse(ScreenHost.shown(screen.findViewById(R.id.pause)));
    }
}
