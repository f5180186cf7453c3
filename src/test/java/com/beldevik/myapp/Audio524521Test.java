/*
 * Drives Audio524521 end to end inside a Robolectric host, acting as the user would: launching
 * with an intent, tapping, long-pressing rows, picking toolbar options, pressing dialog buttons
 * and answering permission requests. It then checks views, toasts, dialogs, sent intents, stored
 * preferences and the AudioService state. Each helper that acts also advances the host's clock by
 * a fixed number of milliseconds, so posted work and service callbacks finish before the
 * assertions run. A new ScreenHost is built for every test and closed afterwards, so state is
 * shared only within one test. The screen field always points at the activity instance most
 * recently made by start or rotate.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of Audio524521, run from the screen's start (asset, url and stream tracks). */
@RunWith(RobolectricTestRunner.class)
public class Audio524521Test {
    /**
     * Asset folder that the track-info test opens track1.mp3 from, so the tags it registers are
     * keyed to the same descriptor, offset and length that the screen reads.
     */
    private static final String FOLDER = "Audio524521/playlist_964923_647135_524521";
    /**
     * Expected uri of the second track, built on the host's server base; it is compared with the
     * service's current item and with the shared text.
     */
    private static final String SONG2 = ScreenHost.SERVER + "files/song2.mp3";

    /**
     * Owns the app, the activity controller, the created services and the server, and is rebuilt
     * for every test.
     */
    private ScreenHost host;
    /**
     * Replaced on each start and rotate, so every view lookup goes to the live instance rather
     * than a destroyed one.
     */
    private Audio524521 screen;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so one test's host never leaks
        // into the next.
        host.close();
    }

    // ---- the host and the user

    private void run(long millis) {
        host.runFor(millis);
    }

    private void until(BooleanSupplier done) {
        // Advances the host until the condition holds, for work whose duration a fixed run can't
        // be sure to cover.
        host.runUntil(done);
    }

    /** The launcher starts the screen. */
    private Audio524521 start(Intent extras) {
        // Assigns and returns in one step; an empty Intent means no AutoPlayTrack extra, so
        // nothing starts playing by itself.
        return screen = host.launch(Audio524521.class, extras);
    }

    private void rotate() {
        // recreate destroys the current activity, so the field must be read again from the
        // controller, and the 300 ms run lets the new instance bind and draw.
        host.controller.recreate();
        screen = (Audio524521) host.controller.get();
        run(300);
    }

    private AudioService service() {
        // Looked up by class name; a service that was never created gives null, which some tests
        // assert.
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        // 300 ms after each click gives the click handler's posted work and service calls time to
        // complete.
        run(300);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric does not lay the list out on its own, and findViewHolderForAdapterPosition
        // returns null for a position with no bound holder, so the list is measured and laid out
        // over a phone-sized area first.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row: the groups of its context-menu entries, in order. */
    private List<Integer> groups(int position) {
        // The long press opens the context menu as a framework AlertDialog, not the support one
        // imported here, and each list entry is a MenuItem, so its group ids come out in display
        // order.
        assertTrue(row(position).performLongClick());
        ListView entries = ((android.app.AlertDialog) dialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItemAtPosition(i)).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and picks its context-menu entry of this group. */
    private void rowMenu(int position, int group) {
        // indexOf gives -1 when the row does not offer that group, and the assertion stops the
        // test there rather than clicking a wrong entry.
        int entry = groups(position).indexOf(group);
        assertTrue(entry >= 0);
        // Clicks the entry at that position in the dialog that groups just opened.
        shadowOf(((android.app.AlertDialog) dialog()).getListView()).performItemClick(entry);
    }

    private Menu options() {
        // The options live on the toolbar's menu, not on the activity's options menu.
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // Flags of 0 just run the item's action; the boolean result, ignored here, is checked
        // directly in the last test.
        options().performIdentifierAction(id, 0);
        run(300);
    }

    private String toast() {
        // Null when no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    private String sent() {
        // Consumes the next started activity, so two shares in a row are read as two separate
        // intents.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Dialog dialog() {
        // Null when no dialog has been shown in this test.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog (dialog 2) and gives its text of this id, or null where hidden. */
    private String info(int id) {
        // The progress dialog is a ProgressDialog, not the support AlertDialog, so this waits past
        // it to the info dialog before reading any field.
        until(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        View view = dialog().findViewById(id);
        // A hidden field gives null, which is how tests show that the stream status is absent for
        // an asset.
        return ScreenHost.shown(view) ? ((TextView) view).getText().toString() : null;
    }

    /** Presses OK on the dialog shown and gives the message it showed. */
    private String pressOk() {
        AlertDialog shown = (AlertDialog) dialog();
        // The message view is found before the click, because the positive button dismisses the
        // dialog.
        TextView message = shown.findViewById(android.R.id.message);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        return message == null ? null : message.getText().toString();
    }

    private static int icon(View view) {
        // Icons are compared by the drawable resource id they were created from, not by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static PorterDuffColorFilter tint(int color) {
        // PorterDuffColorFilter compares by colour and mode, so the equals checks against a view's
        // filter work on new instances.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private String mode(String key) {
        // Reads the screen's stored modes; a key that was never written gives null, as the last
        // test relies on.
        return host.app.getSharedPreferences("com.beldevik.myapp.AudioActivity", 0).getString(key, null);
    }

    private void writeSettings(int mode) {
        // Sets this app's write-settings app-op; MODE_ERRORED makes the screen see the permission
        // as not granted.
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The user answers the system's permission dialog for the request of this code. */
    private void answerPermission(int requestCode, boolean grant) {
        // The permission request shows up as an activity started for a result; it is consumed here
        // and its request code is checked against the one expected.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        if (grant) {
            // Granted before the result is delivered, so the screen's own permission check agrees
            // with the result it receives.
            shadowOf(host.app).grantPermissions(names);
        }
        // The result carries the same names and one grant or deny entry, matching the single
        // permission checked above.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        run(100);
    }

    private Uri sound(int type) {
        // Null while no default sound of that type has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    // ---- the jobs

    @Test
    public void openShowsTitleTintedControlsAndEveryTrackWithoutRefresh() {
        start(new Intent());
        // The action bar title comes from the playlist, with no track playing yet.
        assertEquals("Audio 3", screen.getSupportActionBar().getTitle());
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.play)).getColorFilter());
        // The toolbar theme's (ThemeOverlay.AppCompat.Dark.ActionBar) secondary text colour.
        assertEquals(tint(0xb3ffffff), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) view(R.id.time_total)).getCurrentTextColor());
        assertEquals(((ColorDrawable) view(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
        String[] titles = {"Track One", "Song Two", "Live Stream"};
        String[] descriptions = {"A short silent asset track", "A remote song", "A live stream"};
        // Three tracks: an asset, a remote file and a stream, in playlist order.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("[6, 1, 2, 3, 4]", groups(0).toString()); // info, ringtone, notification, alarm, share
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], host.text(row(i), R.id.row_title));
            assertEquals(descriptions[i], host.text(row(i), R.id.row_description));
        }
        assertEquals("No track", host.text(R.id.track_title));
        // Before anything plays, only play shows; pause is hidden.
        assertFalse(ScreenHost.shown(view(R.id.pause)));
        // Not expandable (asset, url, stream): no Refresh, no playlist manager.
        assertNull(options().findItem(R.id.refresh));
        assertTrue(options().findItem(R.id.share).isVisible());
        assertNull(host.services.get(Audio524521_PlaylistManager.class.getName()));
        // Both services bound.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveThePlayback() {
        start(new Intent());
        tap(R.id.indicator_repeat); // one track: a track that ends on a slow run starts again, not the next
        // tapRow does not advance the clock, so the run gives the service time to start.
        host.tapRow(0);
        run(300);
        assertTrue(service().isPlaying());
        assertEquals("Track One", host.text(R.id.track_title));
        // The one-second track's length is shown as minutes:seconds.
        assertEquals("0:01", host.text(R.id.time_total));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.getProgress() > 0);
        assertTrue(ScreenHost.shown(view(R.id.pause)));
        assertFalse(ScreenHost.shown(view(R.id.play)));
        // The row's state icon switches for the track that is playing.
        assertEquals(R.drawable.ic_play_black_24dp, icon(row(0).findViewById(R.id.row_state)));

        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(ScreenHost.shown(view(R.id.play)));
        tap(R.id.play);
        assertTrue(service().isPlaying());

        tap(R.id.next);
        assertEquals(SONG2, service().getCurrentItem().uri);
        assertEquals("Song Two", host.text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Track One", host.text(R.id.track_title));

        tap(R.id.pause);
        // The listener is called directly with fromUser true; 1000 ms shows as 0:01 at once, and
        // the service's position catches up only after the run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        assertEquals("0:01", host.text(R.id.time_current));
        run(100);
        assertTrue(service().getCurrentPosition() >= 1000);

        option(R.id.stop);
        assertTrue(service().isStopped());
        // Stop clears the title to an empty string, unlike the "No track" shown at first start.
        assertEquals("", host.text(R.id.track_title));
        assertTrue(ScreenHost.shown(view(R.id.play)));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextStartAndTheListShowsThePlayOrder() {
        start(new Intent());
        // Titles in file order, captured before shuffle so the shuffled order can be compared with
        // them.
        List<String> arrays = host.rowTitles();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(tint(Color.WHITE), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        // Repeat starts off here, so three taps cycle it one track, then all, then back to off,
        // each with its own toast.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat)));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(view(R.id.indicator_repeat)));
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals("OFF", mode("REPEAT_MODE"));

        // The menu sets the mode the same way the indicator does, updating both the stored value
        // and the icon.
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat)));

        // A full pause, stop and destroy before the new start shows that the modes come back from
        // preferences, not from the old instance.
        host.controller.pause().stop().destroy();
        start(new Intent());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(view(R.id.indicator_repeat)));
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());

        // The list shows the order that plays: after a shuffle while a track plays, and after a new start.
        host.shuffleWhilePlaying();
        host.newStartIsShuffled(arrays, () -> start(new Intent()));

        // Turning shuffle off stores SEQUENTIAL and resets the indicator icon.
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(view(R.id.indicator_shuffle)));
    }

    @Test
    public void trackInfoOfAnAssetShowsTheProgressThenItsTags() throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/track1.mp3");
        // Offset and length matter because an asset descriptor covers a slice of the APK, and the
        // metadata shadow matches on that exact triple.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closing the descriptor here does not affect the DataSource key, which already holds its
        // values.
        afd.close();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Silence", "The Stand-ins", "Quiet", "2024"};
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addMetadata(asset, keys[i], tags[i]);
        }
        start(new Intent());
        rowMenu(0, 6);
        // The lookup first shows a progress dialog; info then waits for the real dialog.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
        for (int i = 0; i < 4; i++) {
            assertEquals(tags[i], info(views[i]));
        }
        // The description comes from the playlist, not from the file's tags.
        assertEquals("A short silent asset track", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() {
        start(new Intent());
        rowMenu(2, 6);
        // The screen joins the lines of the title and status with the platform separator.
        String lineBreak = System.getProperty("line.separator");
        // For the stream, the title is the track name, a blank line, then the song the server
        // reports.
        assertEquals("Live Stream" + lineBreak + lineBreak + "song1", info(R.id.title_text));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Server is online" + lineBreak + "Listeners: 0 (0 unique)"));
        assertTrue(status, status.endsWith("Max listeners: 32" + lineBreak + "Bitrate: 32 kbps"));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoThatCannotBeHadShowsTheTrackOwnDataAndBackCancelsALookup() throws IOException {
        start(new Intent());
        // A remote file whose tags can't be read: the playlist's title, not "Track has no title".
        rowMenu(1, 6);
        // When tags can't be read, the playlist's title is shown.
        assertEquals("Song Two", info(R.id.title_text));
        assertEquals("A remote song", info(R.id.description_text));
        assertNull(info(R.id.artist_text));
        // Cancelled so the next lookup's dialogs are the latest ones.
        dialog().cancel();

        // The stream's server is gone: its status can't be had.
        host.server.stop();
        rowMenu(2, 6);
        assertEquals("Live Stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        dialog().cancel();

        // Back on the progress dialog ends the lookup (a server that never answers): no info dialog follows.
        try (java.net.ServerSocket hanging = new java.net.ServerSocket(8765)) {
            rowMenu(2, 6);
            Dialog progress = dialog();
            progress.cancel();
            run(1500);
            // The latest dialog is still the cancelled progress dialog, so no info dialog followed
            // within 1500 ms.
            assertTrue(dialog() == progress && !progress.isShowing());
            assertFalse(screen.showingTrackInfo);
        }
        // Once the socket closes, a server is started again on the same port so host.server is
        // running for later use.
        host.server = new StandInServer(8765, new java.io.File("stubs/server"));
        host.server.start();
    }

    @Test
    public void theInfoDialogAndItsFieldsSurviveARotation() {
        start(new Intent());
        rowMenu(2, 6);
        rotate(); // while the progress dialog is up: the new screen looks the track up again
        String title = info(R.id.title_text);
        String status = info(R.id.shoutcast_text);
        assertTrue(title, title.startsWith("Live Stream"));
        Dialog before = dialog();
        rotate();
        // Each rotation builds a new dialog instance, yet its fields are filled the same.
        assertNotSame(before, dialog());
        assertEquals(title, info(R.id.title_text));
        assertEquals(status, info(R.id.shoutcast_text));
        assertEquals("A live stream", info(R.id.description_text));
        // OK closes it for good: the next rotation does not bring it back.
        pressOk();
        Dialog closed = dialog();
        rotate();
        // After OK, a rotation makes no new dialog: the latest one is still the closed one.
        assertTrue(dialog() == closed && !closed.isShowing());
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStoragePermissionThenIsSet() {
        // Prepares the media store that setting a sound writes to.
        ScreenHost.mediaStore();
        writeSettings(AppOpsManager.MODE_ERRORED);
        start(new Intent());
        rowMenu(0, 1);
        // With write-settings refused, a rationale appears first; pressing OK leads to the
        // system's settings page for this package.
        assertEquals(screen.getString(R.string.write_settings_permission_request), pressOk());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.beldevik.myapp", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it on that page and comes back
        // Null data: only the return from the settings page matters, and the screen checks the
        // app-op again.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The ringtone's storage request uses request code 1, the same as its group.
        answerPermission(1, true);
        // Setting the sound runs in the background, so the test waits for both the ringtone and
        // the toast.
        until(() -> sound(RingtoneManager.TYPE_RINGTONE) != null && toast() != null);
        assertEquals("Set as ringtone: Track One", toast());
    }

    @Test
    public void notificationAndAlarmSoundsAskForStorageAndRefuseTheStream() {
        ScreenHost.mediaStore();
        start(new Intent());
        // Storage denied: nothing is set.
        rowMenu(1, 3);
        answerPermission(3, false);
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        // The rationale first, then the request; granted, the remote song is downloaded and set.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(1, 2);
        assertEquals(screen.getString(R.string.file_save_permission_request), pressOk());
        // Notification uses request code 2; once granted, the remote file has to be fetched before
        // it is set, so the test waits on both the sound and the toast.
        answerPermission(2, true);
        until(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null && "Set as notification sound: Song Two".equals(toast()));

        rowMenu(2, 3);
        // A stream is refused at once with a toast, before any permission is asked.
        assertEquals("A live stream cannot be set as alarm sound", toast());
        run(300);
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheMenu() {
        start(new Intent());
        rowMenu(1, 4);
        // A remote track's share text ends with its uri.
        assertEquals("Listening to Song Two " + SONG2, sent());
        option(R.id.share); // nothing played yet: the app's name
        assertEquals("Listening to My App", sent());
        host.tapRow(0);
        run(300);
        option(R.id.share);
        // An asset track's share text has no uri.
        assertEquals("Listening to Track One", sent());
        host.tapRow(1);
        // 500 ms rather than 300 gives the remote song time to start before sharing.
        run(500);
        option(R.id.share);
        assertEquals("Listening to Song Two " + SONG2, sent());
    }

    @Test
    public void gotoCurrentTrackTellsNoTrackIsPlaying() {
        start(new Intent());
        // The clock does not run between the tap and the option, so the option is handled while
        // nothing is playing yet.
        host.tapRow(0);
        option(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void comingBackShowsThePlayingTrackAndTheCacheSyncMarksIt() {
        start(new Intent());
        host.tapRow(2);
        run(300);
        host.controller.pause().stop().destroy();
        // Destroying the screen unbinds both connections while playback goes on in the service.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // A playlist that is not expandable is not saved by its manager.
        assertNull(host.services.get(Audio524521_PlaylistManager.class.getName()));

        start(new Intent());
        // On the next start, the screen rebinds and shows the track the service is still playing.
        assertTrue(service().isPlaying());
        assertEquals("Live Stream", host.text(R.id.track_title));
        assertTrue(ScreenHost.shown(view(R.id.pause)));
        assertEquals(R.drawable.ic_play_black_24dp, icon(row(2).findViewById(R.id.row_state)));
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
        // The cache service marks the live stream as STREAMING, not as a stored file.
        until(() -> cache.getCacheItem(ScreenHost.SERVER + "stream").status == CacheItem.CacheStatus.STREAMING);
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceTheServiceIsBound() {
        // AutoPlayTrack is a playlist position: 1 is Song Two, and it plays once the service is
        // bound.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        run(500);
        assertTrue(service().isPlaying());
        assertEquals(SONG2, service().getCurrentItem().uri);
        assertEquals("Song Two", host.text(R.id.track_title));
    }

    // ---- the screen's own rules and error paths

    @Test
    public void rowMenuRulesAndARowThatIsGone() {
        start(new Intent());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // NO_POSITION and 3, one past the last of three rows, both add no entries.
        screen.populateContextMenu(menu, RecyclerView.NO_POSITION);
        screen.populateContextMenu(menu, 3);
        assertEquals(0, menu.size());

        // Storage is granted so the notification path gets to the item lookup instead of asking
        // for permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item id 3 names no row, standing for a row that has gone.
        RoboMenuItem gone = new RoboMenuItem(3);
        for (int group : new int[]{4, 2}) {
            gone.setGroupId(group);
            // Share and notification both report the missing item with a toast and still count as
            // handled.
            assertTrue(screen.onContextItemSelected(gone));
            assertEquals("Could not get the selected item", toast());
            ShadowToast.reset();
        }
        gone.setGroupId(6);
        screen.onContextItemSelected(gone);
        // Info on a missing row shows no dialog at all.
        assertNull(dialog());

        // With storage unmounted, the notification sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rowMenu(0, 2);
        assertEquals("No external storage: unable to set the notification sound", toast());

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the ringtone entry is left out and the other groups keep their order.
        assertEquals("[6, 2, 3, 4]", groups(0).toString()); // no ringtone without a phone
    }

    @Test
    public void withoutAPlaylistTheControlsSayNoPlaylistAndShareNamesTheApp() {
        // The manager's status says it is loading: the screen waits for its broadcast, with no playlist.
        host.app.getSharedPreferences("com.beldevik.myapp.Audio524521.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        start(new Intent());
        // No playlist means no adapter, and the controls answer with "No playlist".
        assertNull(((RecyclerView) view(R.id.recycler)).getAdapter());
        tap(R.id.next);
        assertEquals("No playlist", toast());
        option(R.id.share);
        assertEquals("Listening to My App", sent());
        // Repeat needs a playlist; shuffle is kept all the same.
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        // The repeat option reports that it was not performed, and REPEAT_MODE stays unwritten.
        assertFalse(options().performIdentifierAction(R.id.repeat_mode_all, 0));
        assertNull(mode("REPEAT_MODE"));
    }
}
