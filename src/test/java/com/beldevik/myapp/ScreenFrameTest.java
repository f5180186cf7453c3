package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {

    /** Built as the five screens build themselves on AndromoActivity and PlaylistAdapter. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        Playlist playlist;
        RecyclerView recyclerView;
        int clicked = -1;
        MenuItem contextChoice;
        ContextMenu contextMenu;
        int adLoads;

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio524441_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio524441_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio524441/playlist_964923_647135_524441";
            playlist = builder.addTracks(this, R.array.Audio524441_track_files, R.array.Audio524441_track_titles,
                    R.array.Audio524441_track_descriptions, R.array.Audio524441_track_types).build();
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524441));
        }

        @Override
        protected void onToolbarSwatchReady(int bgColor, int fgColor) {
            if (bgColor != -1) {
                ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(bgColor);
            }
            int color = fgColor;
            if (color == -1) {
                int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, themeRes));
            }
            ((ImageView) findViewById(R.id.play)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void populateContextMenu(ContextMenu menu, int position) {
            contextMenu = menu;
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            contextChoice = item;
            return true;
        }
    }

    /** A screen whose parent list names one class that is missing and one that loads. */
    public static class ChildScreen extends Screen {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.beldevik.myapp.NoSuchActivity", Screen.class.getName()};
        }
    }

    private static <T extends Screen> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static View row(Screen screen, int position) {
        RecyclerView recycler = screen.recyclerView;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void screenOpensWithToolbarTitleTintedControlsAndRows() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Screen screen = controller.get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio524441_activity_title), toolbar.getTitle().toString());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));

        LinearLayout controls = (LinearLayout) screen.findViewById(R.id.music_controls);
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(), ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) controls.findViewById(R.id.play)).getColorFilter());

        assertEquals(screen.playlist.size(), screen.recyclerView.getAdapter().getItemCount());
        View first = row(screen, 0);
        assertEquals(screen.playlist.getItem(0).title, ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.playlist.getItem(0).description,
                ((TextView) first.findViewById(R.id.row_description)).getText().toString());

        assertEquals(1, screen.adLoads);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void currentRowShowsPlayOrPause() {
        Screen screen = open(Screen.class);
        screen.playlist.setCurrentIndex(1);
        int[] expected = {R.drawable.ic_play_black_24dp, R.drawable.ic_pause_black_24dp, 0};
        AudioService.State[] states = {AudioService.State.Playing, AudioService.State.Paused, AudioService.State.Stopped};
        for (int i = 0; i < states.length; i++) {
            screen.playlist.playerState = states[i];
            screen.recyclerView.getAdapter().notifyDataSetChanged();
            ImageView current = (ImageView) row(screen, 1).findViewById(R.id.row_state);
            assertEquals(expected[i], current.getDrawable() == null ? 0 : shadowOf(current.getDrawable()).getCreatedFromResId());
            assertNull(((ImageView) row(screen, 0).findViewById(R.id.row_state)).getDrawable());
        }
    }

    @Test
    public void rowTapAndContextMenuReachTheScreen() {
        Screen screen = open(Screen.class);
        View second = row(screen, 1);

        second.performClick();
        assertEquals(1, screen.clicked);

        second.performLongClick();
        assertNotNull(screen.contextMenu);
        screen.contextMenu.performIdentifierAction(1, 0);
        assertEquals(4, screen.contextChoice.getGroupId());
        assertEquals(1, screen.contextChoice.getItemId());
    }

    @Test
    public void upGoesToTheFirstParentClassThatLoads() {
        Screen screen = open(ChildScreen.class);
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void timeFormat() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void themeColoursComeFromTheToolbarTheme() {
        Context app = RuntimeEnvironment.getApplication();
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(themed, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarTheme);
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), ThemeUtils.resolveColor(themed, R.attr.colorPrimary));
        Context toolbar = ThemeUtils.obtainStyles(themed, toolbarTheme);
        assertEquals(Color.WHITE, ThemeUtils.getTextColor(toolbar));
        int secondary = ThemeUtils.getSecondaryColor(toolbar, Color.WHITE);
        assertEquals(Color.rgb(255, 255, 255), secondary | 0xff000000);
        assertTrue(Color.alpha(secondary) < 255);

        Context plain = new ContextThemeWrapper(app, R.style.Theme_AppCompat_Light_NoActionBar);
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
        assertEquals(Color.BLACK, ThemeUtils.getTextColor(plain) | 0xff000000);
    }
}
