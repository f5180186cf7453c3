/*
 * Robolectric tests of the Audio524464 screen, whose playlist arrives from a manager that loads a
 * saved JSON file or expands an M3U entry against the host's local server. A receiver registered
 * in setUp logs each manager broadcast by its short name, and heard() waits on that log. open()
 * launches through ScreenHost and waits for a given row count, while start() launches as the
 * launcher does and leaves the looper unrun. Helpers cover row context menus, the info dialog,
 * permission steps and saved playlists. Tests check the service state, the screen's views, the
 * toasts and the broadcast order.
 */
package com.beldevik.myapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio524464 as the launcher starts it, each job on its own data (an asset, a URL, an M3U playlist). */
@RunWith(RobolectricTestRunner.class)
public class Audio524464Test {
    /**
     * The file name under the app's files directory where the manager saves the playlist.
     */
    private static final String FILE = "Audio524464_playlist.json";
    /**
     * A song URI on the host's server. It is the URI behind the second row.
     */
    private static final String SONG1 = ScreenHost.SERVER + "files/song1.mp3";
    /**
     * The prefix of the manager's broadcast actions. The receiver strips it, so the log holds only
     * names such as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.";
    private static final PorterDuffColorFilter WHITE = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    private ScreenHost host;
    private Audio524464 screen;
    /**
     * Broadcasts are logged in the order they are received. Tests compare the whole list or count
     * one name in it.
     */
    private final List<String> managerSaid = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        IntentFilter filter = new IntentFilter();
        // One action for each of the five manager broadcasts the tests wait on.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // An intent matches a filter only if every category it carries is in the filter. Adding
        // DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerSaid.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open(int rows) {
        open(new Intent(), rows);
    }

    /** Starts the screen as the launcher does, without running the host yet. */
    private void start() {
        // setup() runs create, start and resume with a launcher intent but does not run the host.
        // Work the manager has posted stays pending until a test runs the looper.
        host.controller = Robolectric.buildActivity(Audio524464.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio524464.class)).setup();
        screen = (Audio524464) host.controller.get();
    }

    private void open(Intent extras, int rows) {
        screen = host.launch(Audio524464.class, extras);
        // The manager fills the list later. Waiting for the expected count, for example 4 after
        // expansion, avoids reading rows too early.
        host.runUntil(() -> rows() == rows);
    }

    private void heard(String broadcast, int times) {
        // Counts matches, so heard(name, 2) waits for a second broadcast of that name while
        // earlier ones stay logged.
        host.runUntil(() -> managerSaid.stream().filter(broadcast::equals).count() >= times);
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // There is no adapter before the playlist arrives, so this reports 0 rows instead of
        // throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Layout at 1080x1920 binds the holders. Otherwise the lookup returns null and the
        // dereference throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry with this title from the context menu shown. */
    private void rowMenu(int position, int title) {
        // The context menu shows as a framework AlertDialog whose list items are the MenuItems
        // themselves, so each one's title is compared.
        row(position).performLongClick();
        ListView entries = ((android.app.AlertDialog) dialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                // A null view is enough here: the click reaches the list's item listener for that
                // position.
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options-menu item (the shuffle items answer false, in all five screens). */
    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        host.runFor(100);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runFor(100);
    }

    private AudioService service() {
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private boolean playing(String title) {
        // Playing means all three together: the service plays, the title view shows this title,
        // and the pause button is visible.
        return service().isPlaying() && title.equals(host.text(R.id.track_title)) && ScreenHost.shown(screen.findViewById(R.id.pause));
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The track info dialog, once the progress dialog has made way for it. */
    private View infoDialog() {
        // Waits until the latest dialog is no longer the progress dialog and is showing.
        host.runUntil(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        return dialog().getWindow().getDecorView();
    }

    private void assertInfo(View info, String title, String description, String shoutcast) {
        assertEquals(title, host.text(info, R.id.title_text));
        assertEquals(description, host.text(info, R.id.description_text));
        // An empty description hides its field, and a non-empty one shows it.
        assertEquals(description.length() > 0, ScreenHost.shown(info.findViewById(R.id.description_text)));
        // These rows carry no artist, album or year tags, so those fields must stay hidden.
        for (int hidden : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertFalse(ScreenHost.shown(info.findViewById(hidden)));
        }
        // A null shoutcast argument means the status field must be hidden. Otherwise it must show
        // and contain that text.
        assertEquals(shoutcast != null, ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
        assertTrue(shoutcast == null || host.text(info, R.id.shoutcast_text).contains(shoutcast));
    }

    private void closeInfo() {
        Dialog info = dialog();
        ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        // Pressing OK must dismiss the dialog.
        assertFalse(info.isShowing());
    }

    /** OK to the screen's question (write settings, storage); returns its message. */
    private String confirm() {
        AlertDialog ask = (AlertDialog) dialog();
        String message = host.text(ask.getWindow().getDecorView(), android.R.id.message);
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        return message;
    }

    private void writeSettings(int mode) {
        // Sets the app op for write settings: MODE_ALLOWED skips the screen's question, and
        // MODE_ERRORED makes it ask.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Grants the storage permission; if the screen asked, the system answers it. */
    private void grantStorage(boolean asked) {
        // Granted at the application level first, so the screen's later check passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (asked) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // The answer comes back through the activity-result path that requestPermissions uses.
            // It carries the requested names and a result of 0, which means granted.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        }
    }

    /** Saves a playlist of the screen (its id and owner) as its manager does. */
    private void savedList(String[] files, String[] titles, String[] types) throws Exception {
        // Uses the same playlist id and owner class as the manager, so the saved file is read back
        // as this screen's list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio524464/playlist_964923_647135_524464", null);
        builder.ownerClass = Audio524464.class.getName();
        // The descriptions array is all nulls, one slot for each file.
        builder.setTracks(files, titles, new String[files.length], types);
        // Written to FILE, so on opening the manager loads it instead of expanding.
        new Playlist.PlaylistFile(builder.build()).save(host.app, FILE);
    }

    @Test
    public void opensWithTitleTintedControlsAndTheExpandedPlaylist() {
        start();
        // No saved file: the manager expands the M3U entry against the stand-in server (spinner on) and saves the list.
        heard("PLAYLIST_NOT_LOADED", 1);
        // The refresh item's action view is expanded while the manager works.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.runUntil(() -> rows() == 4);
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Audio 2", screen.getSupportActionBar().getTitle());
        LinearLayout controls = screen.findViewById(R.id.music_controls);
        // The controls bar takes the toolbar's background color.
        assertEquals(((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor(), ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(WHITE, ((ImageView) controls.findViewById(R.id.play)).getColorFilter());
        assertFalse(ScreenHost.shown(controls.findViewById(R.id.pause)));
        assertEquals("No track", host.text(R.id.track_title));
        // The asset row comes first, followed by the songs the M3U entry expanded into.
        assertEquals(asList("Track One", "Song One", "Song One", "Song Two"), host.rowTitles());
        // The last row keeps the description of the M3U entry.
        assertEquals("A remote M3U playlist", host.text(row(3), R.id.row_description));
        heard("PLAYLIST_SAVED", 1);
        // The exact order: not loaded, then expanded, then saved. Nothing else is broadcast.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        assertTrue(new File(screen.getFilesDir(), FILE).exists());
    }

    @Test
    public void opensAFreshSavedPlaylistWithoutExpandingIt() throws Exception {
        savedList(new String[] {"track1.mp3", SONG1}, new String[] {"Saved One", "Saved Two"}, new String[] {"asset", "url"});
        open(2);
        assertEquals("Saved Two", host.text(row(1), R.id.row_title));
        assertEquals("PLAYLIST_LOADED", managerSaid.get(0));
        // A loaded file is used as is, without another expansion.
        assertFalse(managerSaid.contains("PLAYLIST_EXPANDED"));
        host.tapRow(0);
        host.runUntil(() -> playing("Saved One"));
    }

    @Test
    public void playsARowWithPlayPausePreviousNextSeekAndStop() {
        open(4);
        host.tapRow(0);
        host.runUntil(() -> playing("Track One"));
        assertEquals("0:01", host.text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        host.runUntil(() -> seekBar.getProgress() > 0);

        click(R.id.pause);
        host.runUntil(() -> service().isPaused() && ScreenHost.shown(screen.findViewById(R.id.play)));
        click(R.id.play);
        host.runUntil(() -> playing("Track One"));
        click(R.id.next);
        // Next moves to row 1, the URL song, and the service's current item carries that URI.
        host.runUntil(() -> playing("Song One") && service().getCurrentItem().uri.equals(SONG1));
        click(R.id.prev);
        host.runUntil(() -> playing("Track One"));

        click(R.id.pause);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        // The time text changes as soon as the bar moves, before the service reports the new
        // position.
        assertEquals("0:01", host.text(R.id.time_current));
        host.runUntil(() -> service().getCurrentPosition() >= 1000);

        menu(R.id.stop);
        host.runUntil(() -> service().isStopped() && ScreenHost.shown(screen.findViewById(R.id.play)));
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndMenuAndStaySetAndTheListShowsThePlayOrder() {
        open(4);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(WHITE, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(off, shuffle.getColorFilter());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(WHITE, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        host.controller.pause().stop().destroy();
        open(4);
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(WHITE, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.invalidateOptionsMenu();
        host.runFor(100);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        // Playing a row applies the kept modes to the service.
        host.tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // The list shows the order that plays: after a shuffle while a track plays, and after a new start.
        host.shuffleWhilePlaying();
        // Runs a fresh process, then reopens to check that the rows list in the order they play.
        host.newProcess();
        open(4);
        host.rowsPlayAsShown();
    }

    @Test
    public void trackInfoShowsTheProgressThenTheRowsTitleAndDescription() {
        open(4);
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog shows as soon as the menu entry is picked.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        assertInfo(infoDialog(), "Track One", "A short silent asset track", null);
        closeInfo();
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertInfo(infoDialog(), "Song One", "A remote song", null);
    }

    @Test
    public void aStreamShowsItsServerStatusAgainAfterAFailedFetchAndIsNoSound() throws Exception {
        // A saved list of an asset that cannot be opened and a stream on the host's server.
        savedList(new String[] {"missing.mp3", ScreenHost.SERVER + "stream"}, new String[] {"Gone", "Live"}, new String[] {"asset", "stream"});
        open(2);
        host.server.stop();
        rowMenu(1, R.string.audio_context_menu_track_info);
        // With the server down, the stream's info shows only its title and no status.
        assertInfo(infoDialog(), "Live", "", null);
        closeInfo();
        host.server.start();
        rowMenu(1, R.string.audio_context_menu_track_info);
        // With the server up again, a second fetch adds the current song to the title and shows
        // the full status.
        assertInfo(infoDialog(), "Live\n\nsong1", "", "Server is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps");
        closeInfo();

        // An asset that can't be opened: the screen only removes the progress dialog (no toast, as in 441).
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = dialog();
        host.runUntil(() -> !progress.isShowing());
        // No other dialog appeared after the progress dialog.
        assertTrue(dialog() == progress);
        assertNull(toast());

        // Permissions are already allowed, so the stream is refused with a toast and no ringtone
        // service is started.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        grantStorage(false);
        rowMenu(1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", toast());
        host.runFor(100);
        assertNull(host.services.get(SetRingtoneService.class.getName()));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        List<ContentValues> media = ScreenHost.mediaStore();
        open(4);
        // MODE_ERRORED makes the screen ask before it opens the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowed in settings, then the result is delivered, so the screen goes on to the storage
        // step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(true);
        host.runUntil(() -> "Set as ringtone: Track One".equals(toast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        rowMenu(1, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> "Set as notification sound: Song One".equals(toast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied with a rationale due, the screen shows its file-save question before requesting
        // again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.file_save_permission_request), confirm());
        grantStorage(true);
        host.runUntil(() -> "Set as alarm sound: Song Two".equals(toast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // One insert for each sound; the third, for the alarm, has IS_ALARM set.
        assertEquals(3, media.size());
        assertTrue(media.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void sharesARowAndWhatPlaysAndGoToCurrentTrackOnlyTells() {
        open(4);
        rowMenu(1, R.string.audio_context_menu_share);
        // A URL row's share text appends its URI.
        assertEquals("Listening to Song One " + SONG1, shared());
        menu(R.id.share);
        // With nothing playing, the options-menu share names the app.
        assertEquals("Listening to My App", shared());
        // A track with neither a title nor a URL to tell shares the app's name.
        AudioItem blank = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        blank.title = "";
        blank.uri = "";
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to My App", shared());
        host.tapRow(0);
        host.runUntil(() -> playing("Track One"));
        menu(R.id.share);
        // Once a track plays, the options-menu share names it.
        assertEquals("Listening to Track One", shared());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void refreshExpandsTheListAgainBehindTheSpinner() throws Exception {
        open(4);
        heard("PLAYLIST_SAVED", 1);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Refresh expands the list again, with the spinner shown until the second EXPANDED arrives
        // and the list is saved again.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        heard("PLAYLIST_EXPANDED", 2);
        assertFalse(refresh.isActionViewExpanded());
        heard("PLAYLIST_SAVED", 2);

        // Without the server the expansion fails: the spinner stops and the list stays.
        host.server.stop();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        heard("ERROR", 1);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows());
        host.server.start();
    }

    @Test
    public void leavingSavesTheListAndComingBackLoadsIt() {
        open(4);
        heard("PLAYLIST_SAVED", 1);
        host.tapRow(3);
        host.runUntil(() -> playing("Song Two"));
        click(R.id.pause);
        host.runUntil(() -> service().isPaused());
        click(R.id.indicator_shuffle);
        // The play order after the shuffle, compared with the rows once the list is reloaded.
        List<String> order = host.playOrder();

        host.controller.pause().stop();
        // Stopping the activity saves the list a second time, and restarting loads it.
        heard("PLAYLIST_SAVED", 2);
        host.controller.restart().start().resume();
        heard("PLAYLIST_LOADED", 1);
        // The rows show the shuffled order.
        assertEquals(order, host.rowTitles());
        assertEquals("Song Two", host.text(R.id.track_title));
        // The paused track comes back as the current title with the play button showing.
        assertTrue(ScreenHost.shown(screen.findViewById(R.id.play)));
        // Back on start, the cache sync task marks the track the service holds paused.
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
        host.runUntil(() -> cache.getCacheItem(ScreenHost.SERVER + "files/song2.mp3").status == CacheItem.CacheStatus.PAUSED);
    }

    @Test
    public void theInfoDialogAndItsFieldsSurviveARotation() {
        open(4);
        rowMenu(1, R.string.audio_context_menu_track_info);
        infoDialog();
        Dialog before = dialog();
        host.controller.recreate();
        screen = (Audio524464) host.controller.get();
        // Recreation dismisses the old dialog and shows a new one with the same fields.
        assertFalse(before.isShowing());
        assertTrue(dialog() != before && dialog().isShowing());
        assertInfo(dialog().getWindow().getDecorView(), "Song One", "A remote song", null);
        // The new activity gets its four rows back.
        host.runUntil(() -> rows() == 4);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound() {
        open(new Intent().putExtra("AutoPlayTrack", 3), 4);
        host.runUntil(() -> playing("Song Two"));
        menu(R.id.stop);
        host.runUntil(() -> service().isStopped());
        // A refresh after stop must not start the autoplay track again. 300 ms more gives it time
        // to do so if it would.
        menu(R.id.refresh);
        heard("PLAYLIST_EXPANDED", 2);
        host.runFor(300);
        assertTrue(service().isStopped());
    }

    @Test
    public void beforeThePlaylistArrivesShareNamesTheAppAndSkipsAndRowActionsSayThereIsNone() {
        start();
        // The manager's LOAD is not delivered yet: no playlist, no rows.
        assertEquals(0, rows());
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to My App", shared());
        // Next and prev toast "No playlist" while none has arrived.
        for (int id : new int[] {R.id.next, R.id.prev}) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals("No playlist", toast());
        }
        // A group-4 row action with no playlist gives the same toast.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(screen.onContextItemSelected(share));
        assertEquals("No playlist", toast());
    }

    @Test
    public void aRowThatIsNoLongerThereGetsNoMenuAndItsActionsFailPolitely() {
        open(4);
        List<String> calls = new ArrayList<>();
        // The handler records each call and returns null either way. Position 4 is one past the
        // last of the four rows, so no entry is added.
        screen.populateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> calls.add(method.getName()) ? null : null), 4);
        assertTrue(calls.isEmpty());
        // Both permissions are allowed first, so no question dialog comes before the row lookup.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        grantStorage(false);
        // Groups 4 and 3 on the missing row both answer with the same toast.
        for (int group : new int[] {4, 3}) {
            ShadowToast.reset();
            RoboMenuItem item = new RoboMenuItem(4);
            item.setGroupId(group);
            assertTrue(screen.onContextItemSelected(item));
            assertEquals("Could not get the selected item", toast());
        }
        // The info action on the missing row opens no dialog at all, not even the progress dialog.
        RoboMenuItem info = new RoboMenuItem(4);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        assertNull(dialog());
    }
}
