/*
 * Drives the Audio524541 screen under Robolectric through a ScreenHost, which launches it, keeps
 * its activity controller and services, and runs time forward until a condition holds. In setUp a
 * local-broadcast receiver is registered that records each playlist-manager broadcast, minus its
 * shared prefix, in arrival order. start waits on that record until the list on screen has been
 * saved. Helpers lay out the RecyclerView, long-press rows to reach their context menu, fire
 * toolbar actions, and read tints, icons, toasts and share intents. With them each test replays a
 * user's steps and checks both what the screen shows and what the player service does.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio524541, each run from the screen's start, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio524541Test {
    /**
     * Every action the receiver listens for is this prefix plus a short name; onReceive cuts the
     * prefix off, so the recorded list holds short names such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = "com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.";
    /**
     * The two remote tracks the PLS playlist expands into, built on the host's server address;
     * tests compare them with the player's current item and with shared text.
     */
    private static final String SONG1 = ScreenHost.SERVER + "files/song1.mp3";
    private static final String SONG2 = ScreenHost.SERVER + "files/song2.mp3";
    /**
     * The three rows after an expansion, in the format rows() builds: title, a spaced dash,
     * description and a newline for each row.
     */
    private static final String EXPANDED = "Track One - A short silent asset track\nSong One - A remote PLS playlist\nSong Two - A remote PLS playlist\n";
    /** The toolbar theme's primary text colour tints the controls, its secondary one the modes that are off. */
    private static final PorterDuffColorFilter ON = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
    /**
     * Differs from ON only in its alpha byte, so comparing the filters tells an indicator that is
     * on from one that is off.
     */
    private static final PorterDuffColorFilter OFF = new PorterDuffColorFilter(0xb3ffffff, PorterDuff.Mode.SRC_IN);

    /**
     * Created anew in setUp and closed in tearDown, so each test gets its own host.
     */
    private ScreenHost host;
    /**
     * Assigned by start, and again from the controller after a recreation; the view helpers below
     * read from it.
     */
    private Audio524541 a;
    /**
     * Looked up once in setUp from the host's service map by class name; tests query its play
     * state, position and current item.
     */
    private AudioService service;
    /**
     * Action names in arrival order. start and several tests read positions and contents from it,
     * and tests clear it before a second start or a refresh so only new broadcasts count.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Null until the first PLAYLIST_EXPANDED arrives, then whether the refresh item's action view
     * was expanded at that moment; the null check keeps later expansions from overwriting it.
     */
    private Boolean spinnerWhenExpanded;
    /**
     * Adapter row count at the first expansion, or 0 when no adapter is set yet; the -1 start
     * value stays only if no expansion is seen.
     */
    private int rowsWhenExpanded = -1;

    /** Called before the screen's receiver, so it sees the screen as the list arrives. */
    private final BroadcastReceiver managerBroadcasts = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The substring works because the filter in setUp registers only actions that begin
            // with PREFIX.
            String action = intent.getAction().substring(PREFIX.length());
            broadcasts.add(action);
            // Captures the screen once, at the first expansion; the open test expects true and 0
            // here, meaning the spinner was up and no rows existed yet.
            if (action.equals("PLAYLIST_EXPANDED") && spinnerWhenExpanded == null) {
                // Goes through the controller instead of the field, so the snapshot comes from the
                // activity the controller is driving now.
                Audio524541 screen = (Audio524541) host.controller.get();
                spinnerWhenExpanded = screen.refreshMenuItem.isActionViewExpanded();
                RecyclerView.Adapter adapter = screen.recyclerView.getAdapter();
                // A screen with no adapter yet counts as zero rows.
                rowsWhenExpanded = adapter == null ? 0 : adapter.getItemCount();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        service = (AudioService) host.services.get(AudioService.class.getName());
        IntentFilter filter = new IntentFilter();
        // The five manager actions tests look for. An action left out here would never reach
        // broadcasts, and a wait on it could not end.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // The default category has to be in the filter: an intent matches only if the filter holds
        // every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any launch, so no broadcast sent during a start is missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(managerBroadcasts, filter);
    }

    @After
    public void tearDown() {
        // Unregistered before the host closes, so broadcasts sent while closing don't land in the
        // list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(managerBroadcasts);
        host.close();
    }

    /** Starts the screen and runs it until its manager has saved the playlist it shows. */
    private void start(Intent extras) {
        // The intent carries the extras the screen starts with; most tests pass an empty one.
        a = host.launch(Audio524541.class, extras);
        host.runUntil(() -> {
            // The later of the last load and the last expansion marks when the current list was
            // shown, and lastIndexOf gives -1 when neither exists. Example: [PLAYLIST_NOT_LOADED,
            // PLAYLIST_EXPANDED, PLAYLIST_SAVED] gives shown 1 and a save at 2, so the wait ends.
            // A save from before the shown list does not count.
            int shown = Math.max(broadcasts.lastIndexOf("PLAYLIST_LOADED"), broadcasts.lastIndexOf("PLAYLIST_EXPANDED"));
            return shown >= 0 && broadcasts.lastIndexOf("PLAYLIST_SAVED") > shown;
        });
    }

    /** A playlist file saved a moment ago, as the manager saves it: an asset, a live stream, a missing asset. */
    private void saveFreshList() throws Exception {
        // The open-with-saved-file test expects this file to be loaded in place of an expansion,
        // so the name, the owner class and the file name below have to be the ones the manager
        // looks for.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio524541/playlist_964923_647135_524541", null);
        builder.ownerClass = Audio524541.class.getName();
        // The four arrays are parallel, index by index: URI, title, description and kind. The
        // second entry is a stream on the host's server, and the third names an asset that the
        // track-info test expects to be unreadable.
        Playlist list = builder.setTracks(new String[] {"track1.mp3", ScreenHost.SERVER + "stream", "missing.mp3"},
                new String[] {"Track One", "Live", "Missing"}, new String[] {"Asset", "A stream", "Not there"},
                new String[] {"asset", "stream", "asset"}).build();
        // Has to run before start, so the manager finds the file on its first load.
        new Playlist.PlaylistFile(list).save(host.app, "Audio524541_playlist.json");
    }

    private RecyclerView list() {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measure and layout give the RecyclerView a size, so it binds view holders for the rows
        // that fit in 1080 by 1920. Without them findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The title and description of each row. */
    private String rows() {
        RecyclerView list = list();
        StringBuilder rows = new StringBuilder();
        // With no adapter the loop ends at once and the result is an empty string. Each row needs
        // a bound holder, which list() provides.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Example: the first expanded row gives "Track One - A short silent asset track" and a
            // newline.
            rows.append(host.text(row, R.id.row_title)).append(" - ").append(host.text(row, R.id.row_description)).append('\n');
        }
        return rows.toString();
    }

    /** Long-presses a row and picks the entry of its context menu (0: closes it); gives the entries offered. */
    private List<String> rowMenu(int position, int entry) {
        // The long-press opens the row's context menu, which shows as a platform AlertDialog with
        // the entries in its list.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Cast to the platform AlertDialog, not the AppCompat one this class imports, because the
        // context menu's dialog is the framework's.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are read through toString, which gives their titles, so callers can check
            // for an entry by its text.
            entries.add(items.getAdapter().getItem(i).toString());
        }
        // 0 is never a valid resource id, so it serves as the "just close" choice.
        if (entry == 0) {
            menu.dismiss();
        } else {
            // Finds the position by the entry's text from the given string resource, so the order
            // of the entries does not matter.
            items.performItemClick(null, entries.indexOf(a.getString(entry)), 0);
        }
        return entries;
    }

    /**
     * Runs the toolbar item's action as if the user had picked it; the flag 0 asks for no special
     * handling.
     */
    private void menu(int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private boolean checked(int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    private Object tint(int id) {
        // PorterDuffColorFilter compares by colour and mode, so the result can be compared with ON
        // and OFF.
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private int icon(int id) {
        // The shadow records the resource id the drawable was made from, which is how tests tell
        // the repeat icons apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the host run briefly so work the button's listener posts is done before the test
        // checks.
        host.runFor(20);
    }

    private String shared() {
        // Takes the next started activity off the shadow's queue, so each call checks a new share.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Dialog infoDialog() {
        // Waits for both the screen's flag and an AppCompat alert as the latest dialog. The
        // progress dialog that shows first is a platform ProgressDialog, so it does not pass the
        // instanceof check.
        host.runUntil(() -> a.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this uid and package: allowed, or errored to refuse
        // it.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void openShowsTitleTintedControlsAndThePlsPlaylistExpandedWithTheSpinner() {
        // Covers the screen's first start: title, colours, the empty player and the PLS playlist
        // being expanded.
        start(new Intent());
        assertEquals("Audio 4", a.getSupportActionBar().getTitle().toString());
        assertEquals(a.getString(R.string.no_track), host.text(R.id.track_title));
        assertEquals(ON, tint(R.id.play));
        assertEquals(OFF, tint(R.id.indicator_shuffle));
        // The time labels use white text, as the play button's tint does.
        assertEquals(0xffffffff, ((TextView) a.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(0xff3f51b5, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        // No saved file: the manager's load fails, the screen has the list expanded, then saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // When the expansion arrived the spinner was up and there were no rows. By the time start
        // returns, the spinner is gone and the three expanded rows show.
        assertTrue(spinnerWhenExpanded);
        assertEquals(0, rowsWhenExpanded);
        assertFalse(a.refreshMenuItem.isActionViewExpanded());
        assertEquals(EXPANDED, rows());
    }

    @Test
    public void openLoadsAFreshSavedPlaylistThroughItsManager() throws Exception {
        saveFreshList();
        start(new Intent());
        // With the file present only a load and a save happen: there is no expansion.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        // The rows come from the saved file's titles and descriptions, and the missing asset still
        // gets a row.
        assertEquals("Track One - Asset\nLive - A stream\nMissing - Not there\n", rows());
    }

    @Test
    public void playFromARowThenButtonsSeekBarAndStop() {
        start(new Intent());
        // Row 1 is Song One, the first remote track; row 0 is the asset.
        host.tapRow(1);
        // A clock that has reached one second shows the player is advancing, not just started.
        host.runUntil(() -> host.text(R.id.time_current).equals("0:01"));
        assertTrue(service.isPlaying());
        assertEquals(SONG1, service.getCurrentItem().uri);
        assertEquals("Song One", host.text(R.id.track_title));
        // Song One lasts two seconds.
        assertEquals("0:02", host.text(R.id.time_total));
        assertTrue(ScreenHost.shown(a.findViewById(R.id.pause)));
        assertFalse(ScreenHost.shown(a.findViewById(R.id.play)));

        click(R.id.pause);
        host.runUntil(() -> ScreenHost.shown(a.findViewById(R.id.play)));
        assertTrue(service.isPaused());
        click(R.id.play);
        host.runUntil(() -> service.isPlaying() && ScreenHost.shown(a.findViewById(R.id.pause)));

        click(R.id.next);
        host.runUntil(() -> host.text(R.id.track_title).equals("Song Two") && service.isPlaying());
        click(R.id.prev);
        host.runUntil(() -> host.text(R.id.track_title).equals("Song One") && service.isPlaying());

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the track length in milliseconds: 2064 shows as 0:02 in the
        // total label.
        assertEquals(2064, seekBar.getMax());
        // A user drag to 1500 ms. The label shows 0:01 at once, and the wait below checks that the
        // player itself then reaches that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals("0:01", host.text(R.id.time_current));
        host.runUntil(() -> service.getCurrentPosition() >= 1500);

        menu(R.id.stop);
        host.runUntil(() -> service.isStopped());
        // After a stop the title is an empty string, not the no-track text shown at open.
        assertEquals("", host.text(R.id.track_title));
        assertEquals("0:00", host.text(R.id.time_current));
        assertTrue(ScreenHost.shown(a.findViewById(R.id.play)));
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndMenuAndStaySetOnTheNextStartAndTheListShowsThePlayOrder() {
        start(new Intent());
        // Each indicator click toggles shuffle and tells the user in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(ON, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(OFF, tint(R.id.indicator_shuffle));
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        // Repeat cycles single, all, off. All and off share one icon, so only the single mode can
        // be told apart by icon.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
        }

        // The menu's mode choices set the same state the indicators show.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(ON, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        // Destroys the activity fully, so the modes seen on the next start must come from stored
        // state.
        host.controller.pause().stop().destroy();
        // Cleared so start waits on the broadcasts of the new start.
        broadcasts.clear();
        start(new Intent());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(ON, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        // The list shows the order that plays: after a shuffle while a track plays, and after a new start.
        host.shuffleWhilePlaying();
        host.newProcess();
        start(new Intent());
        host.rowsPlayAsShown();
    }

    @Test
    public void trackInfoShowsTheProgressDialogThenTheTrackOwnTitleAndDescription() {
        start(new Intent());
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog is shown first, while the track's info is read.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        View info = infoDialog().getWindow().getDecorView();
        // Once the info dialog shows, the progress dialog has been dismissed.
        assertFalse(progress.isShowing());
        assertEquals("Track One", host.text(info, R.id.title_text));
        assertEquals("A short silent asset track", host.text(info, R.id.description_text));
        // Fields with nothing to show are hidden: no artist, and no server-status heading for a
        // plain file.
        assertFalse(ScreenHost.shown(info.findViewById(R.id.artist_text)));
        assertFalse(ScreenHost.shown(info.findViewById(R.id.shoutcast_heading)));
        button(DialogInterface.BUTTON_POSITIVE);
        // OK clears the flag infoDialog waits on, so the next infoDialog call waits for the dialog
        // of the next row.
        assertFalse(a.showingTrackInfo);

        rowMenu(2, R.string.audio_context_menu_track_info);
        info = infoDialog().getWindow().getDecorView();
        assertEquals("Song Two", host.text(info, R.id.title_text));
        assertEquals("A remote PLS playlist", host.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatusAndOfAnUnreadableAssetOnlyItsOwnFields() throws Exception {
        saveFreshList();
        start(new Intent());
        rowMenu(1, R.string.audio_context_menu_track_info);
        View info = infoDialog().getWindow().getDecorView();
        // For a stream the title is followed by two newlines and further text; only the start is
        // checked.
        assertTrue(host.text(info, R.id.title_text).startsWith("Live\n\n"));
        String status = host.text(info, R.id.shoutcast_text);
        // The status is passed as the assertion message, so a failing run shows its text.
        assertTrue(status, status.startsWith("Server is online\nListeners: "));
        assertTrue(status, status.endsWith("Bitrate: 32 kbps"));
        button(DialogInterface.BUTTON_POSITIVE);

        rowMenu(2, R.string.audio_context_menu_track_info);
        info = infoDialog().getWindow().getDecorView();
        assertEquals("Missing", host.text(info, R.id.title_text));
        assertEquals("Not there", host.text(info, R.id.description_text));
        // The unreadable asset's dialog still opens with the playlist's own fields, and with no
        // status section.
        assertFalse(ScreenHost.shown(info.findViewById(R.id.shoutcast_text)));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionStepsAndAreSet() {
        // Taken before the start. Each set sound adds the row the media store gets, and the test
        // reads those rows back by index.
        List<ContentValues> media = ScreenHost.mediaStore();
        start(new Intent());
        // Writing settings is refused first, so the screen has to ask for it before anything else.
        setCanWriteSettings(false);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        // OK on the explanation opens the system's write-settings page for this package, expecting
        // a result.
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.beldevik.myapp", settings.intent.getDataString());
        // The op is allowed before the page returns, so the screen finds writing allowed and goes
        // on to ask for storage.
        setCanWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant the way the system would after the user's choice.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null);
        // Extra time, so the toast is posted after the default ringtone is set.
        host.runFor(50);
        assertEquals("Set as ringtone: Track One", toast());
        assertTrue(media.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // Granted already: the sound is set straight away.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Each sound adds a media-store row named after its track: row 1 is Song One, row 2 is
        // Song Two.
        assertEquals("Song One", media.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null);
        assertEquals("Song Two", media.get(2).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void soundSettingsAreRefusedForALiveStreamNoStorageOrACancelledPermission() throws Exception {
        saveFreshList();
        start(new Intent());
        setCanWriteSettings(false);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        // Cancel on the write-settings explanation starts nothing.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        setCanWriteSettings(true);
        // With the rationale flag set, the screen explains before asking, and Cancel there asks
        // for nothing.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Storage permission is needed to save the file",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getLastRequestedPermission());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 of the saved list is the live stream.
        rowMenu(1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", toast());
        // With storage removed the sound is refused with a toast, and after a wait there is still
        // no alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage: unable to set the alarm sound", toast());
        host.runFor(200);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));

        // A device without a phone is not offered the ringtone.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Choice 0 only closes the menu; the test checks which entries were offered.
        assertFalse(rowMenu(0, 0).contains("Set as ringtone"));
    }

    @Test
    public void shareFromTheRowMenuAndTheOptionsMenu() {
        start(new Intent());
        menu(R.id.share);
        // Before anything plays, the app's name is shared.
        assertEquals("Listening to My App", shared());
        rowMenu(1, R.string.audio_context_menu_share);
        // A remote track's share text carries its URI; the asset in row 0 is shared by title only.
        assertEquals("Listening to Song One " + SONG1, shared());
        rowMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track One", shared());
        // Once a track plays, the options menu shares that track.
        host.tapRow(2);
        host.runUntil(() -> service.isPlaying());
        menu(R.id.share);
        assertEquals("Listening to Song Two " + SONG2, shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        start(new Intent());
        // Cleared so the expected list holds only what the refresh causes.
        broadcasts.clear();
        menu(R.id.refresh);
        // The spinner shows right after the choice, before the expansion ends.
        assertTrue(a.refreshMenuItem.isActionViewExpanded());
        host.runUntil(() -> broadcasts.contains("PLAYLIST_SAVED"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(a.refreshMenuItem.isActionViewExpanded());
        // The list is rebuilt with the same three rows.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThatNoTrackIsPlaying() {
        start(new Intent());
        // Tapping row 0 and going straight to the current track still gives this toast.
        host.tapRow(0);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackLoadsItAndSyncsTheCache() {
        start(new Intent());
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
        // Marks Song Two as playing in the cache while the player is not on it, so the sync on
        // return has to set it to stopped.
        cache.setStatus(SONG2, CacheItem.CacheStatus.PLAYING);
        broadcasts.clear();
        // Stopping the screen saves the list and unbinds from its services.
        host.controller.pause().stop();
        host.runUntil(() -> broadcasts.contains("PLAYLIST_SAVED"));
        // Two service connections are unbound by the stop.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());

        host.controller.restart().resume();
        host.runUntil(() -> broadcasts.contains("PLAYLIST_LOADED") && cache.getCacheItem(SONG2).status == CacheItem.CacheStatus.STOPPED);
        // On return the saved list is loaded and not expanded again.
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(EXPANDED, rows());
    }

    @Test
    public void theInfoDialogAndItsFieldsSurviveARotation() {
        start(new Intent());
        rowMenu(1, R.string.audio_context_menu_track_info);
        Dialog before = infoDialog();
        // recreate makes a new activity, so the field is assigned again and the dialog has to be
        // built anew.
        host.controller.recreate();
        a = (Audio524541) host.controller.get();
        host.runFor(300);
        Dialog info = ShadowDialog.getLatestDialog();
        // A different dialog object is showing, with the same track's fields as before.
        assertTrue(info != before && info.isShowing() && a.showingTrackInfo);
        assertEquals("Song One", host.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A remote PLS playlist", host.text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound() {
        // AutoPlayTrack is a row index: 2 is Song Two.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        host.runUntil(() -> service.isPlaying());
        assertEquals(SONG2, service.getCurrentItem().uri);
        assertEquals("Song Two", host.text(R.id.track_title));
    }

    @Test
    public void withTheServerDownThereIsNoPlaylistNoSpinnerAndTheControlsSaySo() {
        // With the server down the PLS cannot be fetched, and the manager ends in ERROR_EXPANDING.
        host.server.stop();
        // start is not used: it waits for a shown and saved list, while this test waits for ERROR.
        a = host.launch(Audio524541.class);
        host.runUntil(() -> broadcasts.contains("ERROR"));
        host.runFor(50);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio524541_PlaylistManager.getStatus(a));
        assertFalse(a.refreshMenuItem.isActionViewExpanded());
        // There is no adapter at all, not an empty one.
        assertNull(list().getAdapter());
        click(R.id.next);
        assertEquals("No playlist", toast());
        menu(R.id.share);
        assertEquals("Listening to My App", shared());
    }

    @Test
    public void aRowMenuOnAnInvalidRowOffersNothingAndItsChoicesDoNothing() {
        start(new Intent());
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Row 3 is one past the last of the three rows, so the menu gets no entries.
        a.populateContextMenu(menu, 3);
        assertEquals(0, menu.size());
        // Choices made for a row the list no longer has: share, alarm sound, track info.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each choice is a menu item with id 3 and a group id for one kind of choice.
        for (int group : new int[] {Menu.FIRST + 3, Menu.FIRST + 2, 6}) {
            // Reset so a toast from the previous choice cannot pass the check.
            ShadowToast.reset();
            RoboMenuItem choice = new RoboMenuItem(3);
            choice.setGroupId(group);
            a.onContextItemSelected(choice);
            host.runFor(50);
            // The share and sound choices toast; the track-info choice shows nothing.
            assertEquals(group == 6 ? null : "Could not get the selected item", toast());
        }
        // No dialog opens for any choice, not even a progress dialog for the info.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
