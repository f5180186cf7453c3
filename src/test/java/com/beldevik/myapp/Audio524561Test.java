/*
 * Drives Audio524561 under Robolectric through a ScreenHost, which launches the screen, keeps its
 * controller and services, and runs time forward. This screen opens with three fixed tracks and no
 * Refresh item, and one test checks that no playlist file is saved for it. Helpers reach views,
 * run toolbar actions and pick row context-menu entries by their group id, then wait a fixed time
 * so posted work finishes. Tests then check what the screen shows, the player service's state,
 * toasts, started intents and permission requests.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio524561 as the launcher starts it under ScreenHost, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio524561Test {
    /**
     * Written out in full, so the expected share text contains this exact host and port. The cache
     * test marks it as playing.
     */
    private static final String SONG = "http://localhost:8765/files/song1.mp3";
    /**
     * Group ids of the row context-menu entries. rowMenu picks entries by group, so their order in
     * the menu does not matter.
     */
    private static final int INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4;

    private ScreenHost host;
    private Audio524561 screen;

    @Before
    public void setUp() throws Exception {
        // A fresh host for each test.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio524561 open(Intent extras) {
        // Also keeps the screen in the field, which view() and the other helpers read.
        screen = host.launch(Audio524561.class, extras);
        return screen;
    }

    private AudioService service() {
        // Looked up by class name at each call.
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // A fixed 300 of host time after the click lets posted state changes show before the test
        // checks.
        host.runFor(300);
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // Runs a toolbar action, then 200 of host time so its effects show.
        menu().performIdentifierAction(id, 0);
        host.runFor(200);
    }

    /** Long-presses a row and picks the entry of this group from its context menu. */
    private void rowMenu(int row, int group) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        // Sizing and laying out the list gives its rows view holders to long-press.
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // The platform AlertDialog's list items are the menu items themselves, so their group
            // id picks the choice.
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test when the row offers no entry of that group, so the test never goes on
        // having clicked nothing.
        throw new AssertionError("row " + row + " offers no group " + group);
    }

    /** Presses a button of an AppCompat alert; its listener runs from the dialog's handler. */
    private void press(Dialog alert, int which) {
        ((android.support.v7.app.AlertDialog) alert).getButton(which).performClick();
        host.runFor(100);
    }

    private Dialog dialog() {
        // The latest dialog shown, of any kind.
        return ShadowDialog.getLatestDialog();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String shared() {
        // Takes the next started activity off the queue and reads only its EXTRA_TEXT.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int iconOf(View view) {
        // The resource id the drawable was created from, which tells the repeat icons apart.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private PorterDuffColorFilter tint(int color) {
        // A new filter with the same colour and SRC_IN mode equals the one on the view, so tints
        // are compared by value.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // mode is an AppOpsManager mode, such as MODE_ERRORED to refuse writing settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Answers the screen's storage permission request as the system does after the user's choice. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The last request has to be for storage; this check fails if the screen asked for
        // something else.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // On a grant the app's permission is set as well, so the screen's later checks see it.
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        }
        // One result, matching the single permission requested.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.runFor(200);
    }

    @Test
    public void opensWithTitleTintedControlsItsTracksAndTheCacheSync() {
        // A cache record says a track plays that the player is not on; the sync task sets it right.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(SONG, CacheItem.CacheStatus.PLAYING);
        // Put in place before the launch, so the sync the screen starts finds the stale record.
        AudioCacheService.putCache("audio_cache.dat", cache);
        open(new Intent());

        assertEquals("Audio 5", screen.getSupportActionBar().getTitle().toString());
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        LinearLayout controls = (LinearLayout) view(R.id.music_controls);
        // The controls bar takes the toolbar's background colour, whatever it is.
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(), ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.play)).getColorFilter());
        // Off: the toolbar theme's (ThemeOverlay.AppCompat.Dark.ActionBar) secondary text colour.
        assertEquals(tint(0xb3ffffff), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(ScreenHost.shown(view(R.id.play)));
        assertFalse(ScreenHost.shown(view(R.id.pause)));

        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String[] titles = {"Track One", "Song One", "Live Stream"};
        // Three rows, with titles in this order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], host.text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        // Not expandable: no Refresh; Share stays.
        assertNull(menu().findItem(R.id.refresh));
        assertNotNull(menu().findItem(R.id.share));

        // By the time the launch returns, the stale record has been set to STOPPED.
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(SONG));
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveThePlayer() {
        open(new Intent());
        // Row 2 is the live stream.
        host.tapRow(2);
        // Waits until the clock moves off zero.
        host.runUntil(() -> !"0:00".equals(host.text(R.id.time_current)));
        assertTrue(service().isPlaying());
        assertEquals("Live Stream", host.text(R.id.track_title));
        // The stream reports ten minutes.
        assertEquals("10:00", host.text(R.id.time_total));
        assertTrue(ScreenHost.shown(view(R.id.pause)));
        assertFalse(ScreenHost.shown(view(R.id.play)));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(ScreenHost.shown(view(R.id.play)));
        click(R.id.play);
        assertTrue(service().isPlaying());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // 120000 ms is two minutes. The label shows 2:00 at once, and the player has sought after
        // 100 of host time.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
        assertEquals("2:00", host.text(R.id.time_current));
        host.runFor(100);
        assertTrue(service().getCurrentPosition() >= 120000);

        // prev from row 2 goes to row 1, Song One, and next returns to the stream.
        click(R.id.prev);
        host.runUntil(() -> service().isPlaying());
        assertEquals("Song One", host.text(R.id.track_title));
        assertEquals("0:02", host.text(R.id.time_total));
        click(R.id.next);
        host.runUntil(() -> service().isPlaying());
        assertEquals("Live Stream", host.text(R.id.track_title));

        option(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
        assertTrue(ScreenHost.shown(view(R.id.play)));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuStayForTheNextStartAndTheListShowsThePlayOrder() {
        open(new Intent());
        // Titles in their order before any shuffle, given to newStartIsShuffled later.
        List<String> arrays = host.rowTitles();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(view(R.id.indicator_repeat)));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(view(R.id.indicator_repeat)));
        // Repeat-all takes the white tint of a mode that is on.
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // The menu sets the modes without a toast.
        int toasts = ShadowToast.shownToastCount();
        // Off then on leaves shuffle on, and repeat single replaces repeat all.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(view(R.id.indicator_repeat)));

        // Destroyed fully, so the new launch has to restore the modes from stored state.
        host.controller.pause().stop().destroy();
        open(new Intent());
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(view(R.id.indicator_repeat)));
        // The menu is prepared again so its check states reflect the restored modes before they
        // are read.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        // The list shows the order that plays: after a shuffle while a track plays, and after a new start.
        host.shuffleWhilePlaying();
        host.newStartIsShuffled(arrays, () -> open(new Intent()));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() {
        open(new Intent());
        rowMenu(0, INFO);
        // A progress dialog shows first, while the info is read.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        final Dialog progress = dialog();
        // Waits until the progress dialog is gone; the latest dialog is then the info.
        host.runUntil(() -> !progress.isShowing());
        Dialog info = dialog();
        assertTrue(info.isShowing());
        assertEquals("Track One", host.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short silent asset track", host.text(info.getWindow().getDecorView(), R.id.description_text));
        assertFalse(ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
        press(info, AlertDialog.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
        assertFalse(screen.showingTrackInfo);

        rowMenu(1, INFO);
        // The same info dialog object is shown for the next row. The wait ends when it is the
        // latest dialog again, after the progress one.
        host.runUntil(() -> dialog() == info);
        assertEquals("Song One", host.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A remote song", host.text(info.getWindow().getDecorView(), R.id.description_text));
        // cancel closes the dialog without the OK button.
        info.cancel();

        rowMenu(2, INFO);
        host.runUntil(() -> dialog() == info);
        // For the stream, two newlines and further text follow the title.
        assertEquals("Live Stream\n\nsong1", host.text(info.getWindow().getDecorView(), R.id.title_text));
        String status = host.text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Server is online\nListeners: "));
        // The status ends with the maximum listeners and the bitrate the server reports.
        assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 32 kbps"));
    }

    @Test
    public void trackInfoThatCannotBeHadEndsInTheScreensToast() {
        open(new Intent());
        // An asset that can't be opened: the progress dialog goes and the toast names the track.
        ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
        rowMenu(0, INFO);
        Dialog progress = dialog();
        host.runFor(200);
        assertFalse(progress.isShowing());
        assertEquals("Unable to get file info for Track One", toast());
        // The pending item is cleared once the look-up fails.
        assertNull(screen.pendingTrackInfoItem);

        // The progress dialog prepared with nothing to look up (as after a recreation) goes too.
        screen.showDialog(3);
        // The latest dialog is the one just shown. With no pending item the screen closes it and
        // shows a general toast.
        progress = dialog();
        host.runFor(200);
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", toast());
    }

    @Test
    public void ringtoneAfterWriteSettingsAndStoragePermissionIsSetByTheService() {
        // The rows the media store gets, read back by index.
        List<ContentValues> rows = ScreenHost.mediaStore();
        // Refused before the launch, so the first ringtone choice has to ask.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        open(new Intent());
        rowMenu(0, RINGTONE);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) dialog();
        assertEquals("Permission to modify system settings is needed to set the sound",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // OK opens the write-settings page for this package, expecting a result.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.beldevik.myapp", settings.getDataString());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed when the page returns, even with RESULT_CANCELED, and the screen goes
        // on to ask for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerPermission(true);
        host.runUntil(() -> "Set as ringtone: Track One".equals(toast()));
        // The ringtone is the first inserted audio row, id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Track One", rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void soundRulesLiveStreamStorageRationaleDenialAndNoPhone() {
        open(new Intent());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted, yet a live stream is refused.
        rowMenu(2, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, ALARM);
        assertEquals("No external storage: unable to set the alarm sound", toast());
        // Neither refusal started a service.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Without the permission: the rationale first; Cancel asks nothing.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(0, ALARM);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) dialog();
        assertEquals("Storage permission is needed to save the file",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // OK asks; a denial sets nothing.
        rowMenu(0, ALARM);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // After a denial the screen starts no service.
        answerPermission(false);
        host.runFor(200);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A device without a phone is not offered the ringtone.
        shadowOf((android.telephony.TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        // Builds the row menu directly instead of long-pressing a row.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        screen.populateContextMenu(rowMenu, 0);
        for (int i = 0; i < rowMenu.size(); i++) {
            // No entry of the ringtone group is offered.
            assertFalse(rowMenu.getItem(i).getGroupId() == RINGTONE);
        }
    }

    @Test
    public void shareFromRowAndMenuAndGoToCurrentTrack() {
        open(new Intent());
        option(R.id.share);
        assertEquals("Listening to My App", shared());
        rowMenu(1, SHARE);
        assertEquals("Listening to Song One " + SONG, shared());
        rowMenu(0, SHARE);
        assertEquals("Listening to Track One", shared());

        host.tapRow(2);
        host.runUntil(() -> service().isPlaying());
        option(R.id.share);
        // The stream's share text carries its URI on the local server.
        assertEquals("Listening to Live Stream http://localhost:8765/stream", shared());
        // Stopped, the screen's current track is shared.
        option(R.id.stop);
        option(R.id.share);
        assertEquals("Listening to Live Stream http://localhost:8765/stream", shared());

        // After the stop no track is playing, so going to the current track gives this toast.
        option(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void leavingAndComingBackAndARotationKeepTheScreen() {
        open(new Intent());
        host.tapRow(2);
        host.runUntil(() -> service().isPlaying());
        host.controller.pause().stop();
        // The stop unbinds two service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // The stop stores the player state and the current row in the activity's preferences:
        // Playing and 2.
        SharedPreferences state = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Playing", state.getString("playerState", null));
        assertEquals(2, state.getInt("currentTrack", -1));
        // Not expandable: nothing for the manager to save.
        assertFalse(host.app.getFileStreamPath("Audio524561_playlist.json").exists());

        host.controller.restart().resume();
        // After the return the stream is shown as playing again.
        host.runFor(300);
        assertEquals("Live Stream", host.text(R.id.track_title));
        assertTrue(ScreenHost.shown(view(R.id.pause)));

        rowMenu(2, INFO);
        host.runUntil(() -> screen.showingTrackInfo);
        // After recreate the info dialog is built again in the new activity, with all its fields.
        host.controller.recreate();
        host.runFor(300);
        // Assigned again because recreate makes a new activity.
        screen = (Audio524561) host.controller.get();
        Dialog info = dialog();
        assertTrue(info.isShowing());
        assertEquals("Live Stream\n\nsong1", host.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A live stream", host.text(info.getWindow().getDecorView(), R.id.description_text));
        assertTrue(ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
        assertEquals("Live Stream", host.text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        // AutoPlayTrack 1 is Song One, the second row.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.runUntil(() -> service().isPlaying());
        // The player reports the same title the screen shows.
        assertEquals("Song One", service().getNowPlayingText());
        assertEquals("Song One", host.text(R.id.track_title));
    }

    @Test
    public void rowMenuRulesAndAScreenWithoutPlaylist() {
        open(new Intent());
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        // Row 3 is past the three rows, so no entries are offered.
        screen.populateContextMenu(rowMenu, 3);
        assertEquals(0, rowMenu.size());
        // An entry for a row that has gone: the screen says so.
        screen.onContextItemSelected(rowMenu.add(SHARE, 3, 0, "Share"));
        assertEquals("Could not get the selected item", toast());
        host.controller.pause().stop().destroy();

        // The manager was left loading: the screen waits for it with no playlist.
        host.app.getSharedPreferences("com.beldevik.myapp.Audio524561.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // Launched again with LOADING stored; the screen shows no adapter.
        open(new Intent());
        assertNull(((RecyclerView) view(R.id.recycler)).getAdapter());
        // The controls and the row choices both answer that there is no playlist.
        click(R.id.next);
        assertEquals("No playlist", toast());
        // Item id 0 would be a real row, yet the answer is "No playlist" because there is no list.
        screen.onContextItemSelected(rowMenu.add(SHARE, 0, 0, "Share"));
        assertEquals("No playlist", toast());
        // Share from the options menu still works, with the app's name.
        option(R.id.share);
        assertEquals("Listening to My App", shared());
    }
}
