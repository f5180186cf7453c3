/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and manages offline
 * copies through a bound AudioCacheService. The playlist is either built at once from string-array
 * resources or, when the track list is expandable, loaded, expanded and saved as a JSON file by
 * Audio524521_PlaylistManager, whose results come back as local broadcasts. onStart binds both
 * services and registers the receivers, onStop undoes all of that, and the connection callbacks
 * merge this playlist with the service's and apply any pending autoplay. Track info lookups,
 * ringtone permission steps and the Refresh progress keep their state in fields saved to the
 * instance bundle.
 */
package com.beldevik.myapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Providing list of MP3 files, play, stop, pause, previous and next playback controls
 * and offline caching.
 */
public class Audio524521 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Keys for state bundle data
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing; when the key is absent, onCreate reads
     * the default 0, so the dialog reopens at the top.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Key under which lastMetadataHtml is saved in onSaveInstanceState and read back in onCreate;
     * a null value is stored and restored as null.
     */
    private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";

    // Request codes for permissions
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * The three ringtone codes serve three roles at once: group ids of the context menu items
     * added in populateContextMenu, request codes passed to requestPermissions, and the cases of
     * onRequestPermissionsResult, so changing one value changes all three paths together.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Used only for the system write-settings screen opened by requestWriteSettingsThenSet; its
     * outcome is reported through onActivityResult, not onRequestPermissionsResult, where this
     * code is matched.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Checks whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Instance of the local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The stored playlist to use for playback
     */
    private Playlist playlist;
    /**
     * The task that synchronizes the cache state of the playlist
     */
    private CachePlaylistTask cacheSyncTask;
    /**
     * An instance of the LinearLayoutManager for the recycler view
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the root view of the track info dialog
     */
    private View trackInfoView;
    /**
     * The title for the track info dialog
     */
    String trackInfoTitle;
    /**
     * The album for the track info dialog
     */
    String trackInfoAlbum;
    /**
     * The artist for the track info dialog
     */
    String trackInfoArtist;
    /**
     * The year for the track info dialog
     */
    String trackInfoYear;
    /**
     * The shoutcast status for the track info dialog
     */
    String trackInfoShoutcast;
    /**
     * The description for the track info dialog
     */
    String trackInfoDescription;
    /**
     * The Y position to scroll to for the track info dialog
     */
    int trackInfoScrollY;
    /**
     * The currently pending audio item set when lookup begins and cleared when lookup finishes
     */
    AudioItem pendingTrackItem;
    /**
     * The running TrackInfoTask if task is running
     */
    TrackInfoTask trackInfoTask;
    /**
     * The address compared against before a stream metadata lookup
     */
    volatile String lastMetadataHtml;
    /**
     * A flag to indicate this screen can be refreshed or expanded
     */
    private boolean playlistExpandable;
    /**
     * An optional track index to play once the playlist is loaded and the service is bound
     */
    private int autoPlayTrackIndex = -1;
    /**
     * A flag to indicate the service should automatically play the first track once the
     * playlist is loaded and the service is bound
     */
    private boolean autoPlayPending;
    /**
     * A flag to indicate the activity has been retained across a configuration change
     */
    private boolean activityRetained;
    /**
     * A reference to the Refresh action menu item
     */
    private MenuItem refreshMenuItem;
    /**
     * A flag to indicate a progress indicator should be shown for the Refresh action
     */
    private boolean startProgressWhenReady;
    /**
     * A flag to indicate the screen needs to have the Refresh action if the playlist
     * is expandable
     */
    private boolean needRefreshAction;
    /**
     * A flag that indicates the track info dialog is being shown
     */
    boolean showingTrackInfo;
    /**
     * The resource id of the app name used in the share text
     */
    int appNameResId = -1;
    /**
     * The code to use for a pending permissions request
     */
    private int permissionRequestCode = -1;
    /**
     * The track number for a pending permissions request
     */
    private int permissionRequestTrack = -1;
    /**
     * The type of player - from PodcastPreferences
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A reference to the Toast used to inform status (shuffle, repeat) changes
     */
    private Toast toast = null;
    /**
     * The primary color of the music controls
     */
    private int primaryColor = -536870913;
    /**
     * The secondary color of the music controls
     */
    private int secondaryColor = -536870913;

    /**
     * A reference to the player service if not null - used to query playback status and change state.
     */
    private AudioService audioService;
    /**
     * A flag that indicates if the player service is bound or not.
     */
    private boolean serviceBound = false;
    /**
     * A flag that indicates if the player service binding is pending or not.
     */
    private boolean serviceBindingPending = false;
    /**
     * A reference to the receiver for handling player service broadcasts - there is only one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A reference to the receiver for handling PlaylistManager broadcasts - there is only one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A flag that indicates if the audio cache service is bound or not.
     */
    private boolean cacheServiceBound;
    /**
     * A reference to the audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * The cache service handle, cleared when the cache service disconnects
     */
    private CacheServiceConnection cacheServiceHandle;

    /**
     * A reference to the seekbar to keep in sync with playback.
     */
    private SeekBar seekBar;
    /**
     * A reference to the text view used to show the current playback time.
     */
    private TextView currentTimeView;
    /**
     * A reference to the text view used to show the playback time for the current track.
     */
    private TextView totalTimeView;
    /**
     * A reference to the text view used to show the current track.
     */
    private TextView trackTitleView;
    /**
     * A reference to the text of the track title
     */
    private String statusText;
    /**
     * A reference to the imagebutton for playing - changes to pause when playing.
     */
    private ImageButton playButton;
    /**
     * A reference to the imagebutton for pausing - changes to play when paused.
     */
    private ImageButton pauseButton;
    /**
     * The toolbar color (swatch color).
     */
    private int toolbarSwatchColor;

    /**
     * A flag to control a flash of the time remaining/elapsed
     * when the player is paused.
     */
    private boolean blinkVisible = false;

    /**
     * A flag to control whether Set as ringtone is an option
     */
    private boolean ringtoneEnabled = true;

    /**
     * A flag to control whether Set as notification sound is an option
     */
    private boolean notificationEnabled = true;

    /**
     * A flag to control whether Set as alarm sound is an option
     */
    private boolean alarmEnabled = true;

    /**
     * A flag to control whether track sharing is an option
     */
    private boolean shareEnabled = true;

    /**
     * A flag to control whether app sharing is an option
     */
    private boolean shareMenuEnabled = true;

    /**
     * A reference to the RecyclerView for setting scroll position
     */
    protected RecyclerView recyclerView;

    /**
     * An instance of a Handler to post code execution
     */
    private final Handler handler = new Handler();

    /**
     * The rotation of the display when the activity was created
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524521_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: inflate and wire the music controls, set up the list,
     * restore the saved bundle, read the autoplay extra, then pick one of three ways to obtain the
     * playlist. The bundle is restored before the playlist choice because showingTrackInfo and a
     * restored pending track decide the maximum age of the playlist file. Services are not bound
     * here; onStart does that, so audioService is still null throughout onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524521_activity_title);

        // The controls come from a ViewStub, so the music_controls layout is inflated only when
        // the main layout provides the stub; if it does not, every later lookup of a control id
        // returns null and each caller skips that view.
        ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
        if (null != musicControlsViewStub) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the stub does not overwrite the id of the inflated root, so the root
            // keeps whatever id the music_controls layout gives it; onToolbarSwatchReady later
            // looks the controls up by R.id.music_controls.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for control buttons
        if (null == this.playButton) {
            this.playButton = findViewById(R.id.play);
        }
        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up recycler views and its adapter and layout manager
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet looked up; the id is used by the share actions
        // when no track text can be built.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // restored becomes true only when a track info lookup was in progress at save time;
        // together with a showing info dialog it forces a fresh playlist load below.
        boolean restored = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            this.lastMetadataHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);
            this.pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (this.statusText != null) {
                // Puts the saved status line back into the title view at once, before the player
                // service connects and bindPlayerUi can supply a newer one.
                setTrackTitle(this.statusText);
            }
            // The Refresh flags are restored so onCreateOptionsMenu can keep the refresh item and
            // restart its progress. playlistExpandable is recomputed below whenever the manager is
            // idle, or when there is no bundle, so the restored value only survives while the
            // manager is busy.
            this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (null != startIntent) {
            // AutoPlayTrack names a track index to start once both the playlist and the player
            // service are ready; -1, the default, means no autoplay. Whichever of
            // refreshPlaylistAdapter or the service connection runs with both available consumes
            // it and resets it to -1, so it fires once.
            this.autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Three cases decide where the playlist comes from. While the playlist manager is already
        // loading or expanding, no new request is sent and its broadcast will deliver the list; on
        // a fresh start only the expandable flags are computed, and a running expansion shows the
        // Refresh progress. When the manager is idle and the list is expandable, the JSON file is
        // loaded asynchronously; otherwise the playlist is built synchronously from resources.
        if (Audio524521_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524521_track_types, R.array.Audio524521_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio524521_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio524521_track_types, R.array.Audio524521_track_files);
            if (this.playlistExpandable) {
                // needRefreshAction keeps the Refresh item in the options menu. The age limit of
                // 86400000 ms below works out as 24 × 60 × 60 × 1000.
                this.needRefreshAction = true;
                // Load the playlist with a maximum age of a day, or always if track info
                // is showing or was being fetched
                loadPlaylistFile((this.showingTrackInfo || restored) ? 0 : 86400000L);
            } else {
                // Non-expandable lists are built on the main thread from the files, titles,
                // descriptions and types arrays; shuffle and repeat modes come from the shared
                // preferences, so the initial order follows the user's last choice.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the playlist built in expandPlaylist, so a list
                // from resources and one from the playlist manager carry the same id when compared
                // with the service's playlist.
                builder.id = "Audio524521/playlist_964923_647135_524521";
                builder = builder.addTracks(this, R.array.Audio524521_track_files,
                        R.array.Audio524521_track_titles, R.array.Audio524521_track_descriptions,
                        R.array.Audio524521_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                // With audioService still null here, refreshPlaylistAdapter only installs the
                // adapter and restores the scroll index; autoplay waits for the service
                // connection.
                refreshPlaylistAdapter();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display parameters
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a concrete color.
        applyThemeColors(-1);
    }

    /**
     * Applies the primary and secondary colors to the music controls.
     *
     * @param primaryColor the primary color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means no color was supplied, so the primary color is read from the text color of the
        // toolbar theme; if no theme resolves, primaryColor keeps its previous value. The
        // secondary color is set afterwards because ThemeUtils.getSecondaryColor takes the primary
        // color as its fallback.
        if (primaryColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, themeResourceId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // For secondary icons, use the primary color if there isn't a theme
        this.secondaryColor = this.primaryColor;

        // But use the secondary color if the toolbar has a theme
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the secondary color equals the primary one, so inactive and
        // active shuffle and repeat indicators get the same tint.
        if (themeResourceId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyles(this, themeResourceId),
                    this.primaryColor);
        }

        // Play button
        ImageView playButton = findViewById(R.id.play);
        // Every lookup is null-checked because the controls layout may lack a view; a view that is
        // not found is simply skipped.
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track name
        TextView trackName = findViewById(R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(this.primaryColor);
        }

        // Track time elapsed
        TextView trackTimeElapsed = findViewById(R.id.time_current);
        if (trackTimeElapsed != null) {
            trackTimeElapsed.setTextColor(this.primaryColor);
        }

        // Prev button
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator tint them with the primary color when their mode is active.
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat button
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track time length
        TextView trackTimeLength = findViewById(R.id.time_total);
        if (trackTimeLength != null) {
            trackTimeLength.setTextColor(this.primaryColor);
        }
    }

    /**
     * Called with the toolbar colors to apply them to the music controls.
     *
     * @param color            the selected color swatch from the toolbar, or -1 if none
     * @param primaryDarkColor the color for the music controls, or -1 to use the theme color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
        // A swatch color of -1 leaves the control background alone; any other value is kept in
        // toolbarSwatchColor and painted on the controls container. The second argument is passed
        // through unchanged, so -1 there again selects the theme colors.
        if (color != -1) {
            this.toolbarSwatchColor = color;

            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(primaryDarkColor);
    }

    /**
     * Gets the analytics event prefix unique to this activity for use with track actions
     * ("audio_event")
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the activity type for this activity for use with analytics ("Audio").
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the player type, binds the player and cache services, registers the three local
     * receivers and finally calls bindPlayerUi. On the first start the player service is not
     * connected yet, so bindPlayerUi shows the disabled, no-track state; playerServiceConnection
     * calls it again once the binder arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!this.serviceBound && !this.serviceBindingPending) {
            // The pending flag is raised before bindService because onServiceConnected arrives
            // later on the main thread; until then both flags block a second bind from a repeated
            // onStart. onStop unbinds when either flag is set, so a bind that never connected is
            // still released.
            this.serviceBindingPending = true;
            Intent intent = new Intent("com.beldevik.myapp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // cacheServiceBound takes bindService's return value, so it is true once the bind
            // request was accepted, before onServiceConnected runs; that callback sets it again
            // and starts the cache sync task.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the toolbar player broadcast receiver
        if (this.audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and clears the field, so each start registers it once. All three use
            // the LocalBroadcastManager, so only broadcasts sent inside this app's process reach
            // them.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.beldevik.myapp.broadcast.STATE_CHANGED");
            iFilter.addAction("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.beldevik.myapp.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.beldevik.myapp.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.beldevik.myapp.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, iFilter);
            }
        }

        // Create the setRingtoneReceiver
        if (this.setRingtoneReceiver == null) {
            // Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which
            // setAudioAsRingtone starts.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver, iFilter);
            }
        }

        // Create the playlistManagerReceiver
        if (this.playlistManagerReceiver == null) {
            // Listens for every outcome of the playlist manager: a load, a missing file, a save,
            // an expansion and an error; the action names carry this screen's Audio524521 prefix.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver, iFilter);
            }
        }

        // If active, associate seekbar, current time TextView,
        // total time TextView, and track title TextView
        // with player service
        bindPlayerUi();
    }

    /**
     * Runs only when the activity comes back after onStop, so the playlist can be refreshed from
     * the manager's last status: after an expansion the list is expanded again, after a save it is
     * reloaded from the file with the one-day age limit. Any other status, or a non-expandable
     * playlist, leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio524521_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position and track on every pause, so a later refreshPlaylistAdapter scrolls
     * back even if the activity is destroyed. activityRetained is cleared here and set again by
     * onRetainCustomNonConfigurationInstance when the pause is part of a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current list position and track for preference
        savePlaybackPrefs();

        this.activityRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad layout
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in a fixed order: save the playlist, cancel the cache sync task, unbind both
     * services, unregister the receivers, drop cached views and collapse the Refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save metadata for streaming playlists
        if (this.playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding; an expansion
            // started by expandPlaylist saves its own result because SAVE_AFTER_EXPANDING is set.
            if (!Audio524521_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancel the cache update task, if active
        if (this.cacheSyncTask != null) {
            // cancel(true) interrupts the worker thread; doInBackground checks isCancelled before
            // each track, and AsyncTask then calls onCancelled instead of onPostExecute, so no
            // adapter update follows.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (this.serviceBound || this.serviceBindingPending) {
            // unbindService is called even when only a bind was pending, because the connection
            // was registered by bindService at that point. Both flags are cleared so the next
            // onStart binds again.
            unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBindingPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        // Remove listeners
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear view references
        this.trackTitleView = null;
        // seekBarUpdater stops rescheduling itself once seekBar is null, and a null trackTitleView
        // makes bindPlayerUi fetch the title from the service again on the next start.
        this.seekBar = null;

        // Collapses the Refresh action view and clears startProgressWhenReady, so the progress is
        // not brought back when the menu is rebuilt.
        hideRefreshOption();
    }

    @Override
    protected void onDestroy() {

        // A running lookup is cancelled and its reference dropped together with the pending item.
        // pendingTrackItem was already written to the bundle by onSaveInstanceState, so clearing
        // it here does not stop a recreated activity from resuming the lookup.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        if (this.pendingTrackItem != null) {
            this.pendingTrackItem = null;
        }

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being recreated for a configuration change; onPause clears the
        // flag again.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything needed to reopen the track info flow after recreation: the pending
        // lookup item, the last metadata value, the dialog flag and its scroll offset, the six
        // info strings, the Refresh flags and the status line. onCreate reads the same keys back.
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup runs; onCreate treats its presence as a
        // reason to load the playlist file with a maximum age of 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, this.pendingTrackItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD7_HTML, this.lastMetadataHtml);

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live ScrollView only while the dialog shows;
        // trackInfoView itself stays set after the dialog closes.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /********************
     * PLAYLIST METHODS *
     ********************/

    /**
     * Starts Audio524521_PlaylistManager to refresh the existing playlist with a new playlist.
     */
    private void expandPlaylist() {
        // Starts an expansion by the manager service. The playlist handed over through the static
        // setCurrentPlaylist carries the id, modes, source and owner without any tracks added; the
        // service receives the resource ids of the track arrays and the JSON filename, and with
        // SAVE_AFTER_EXPANDING it writes the result to the same file that loadPlaylistFile reads.
        // The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
        Intent serviceIntent = new Intent(
                "com.beldevik.myapp.Audio524521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524521_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio524521/playlist_964923_647135_524521";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // setCurrentPlaylist runs before startService so this playlist is in place before the
        // EXPAND intent is delivered.
        Audio524521_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524521_track_files);
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524521_track_titles);
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524521_track_descriptions);
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524521_track_types);
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME",
                "Audio524521_playlist.json");
        serviceIntent.putExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // calls hideRefreshOption.
        showRefreshOption();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, when the
     * player service is connected, applies a pending autoplay request. The adapter is created only
     * once; later calls hand the existing one the new playlist. Without a recycler view the whole
     * call does nothing.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio524521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to the list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex comes from the activity-private preferences written by savePlaybackPrefs; it
        // defaults to 0, the top of the list.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the service is stopped, or paused on another playlist,
        // start playing at the specified index or the first track
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A playing service is never interrupted, and a service paused on this
                // playlist keeps its place. Example: paused on this same playlist gives false ||
                // (true && false), so nothing starts.
                if (this.audioService.isStopped()
                        || this.audioService.isPaused()
                        && samePlaylist == false) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                // The request is dropped whether or not playback started, so it cannot fire again
                // on a later refresh.
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                // Same test as above, but the pending flag starts from the first track.
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || this.audioService.isPaused()
                        && samePlaylist == false) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Called by the view holder when the list item is clicked.
     *
     * @param listPosition the position of the item in the list
     */
    @Override
    public final void onItemClick(int listPosition) {
        // Negative positions are ignored before playTrackAt, which would otherwise set them as the
        // playlist's current index.
        if (listPosition < 0) {
            return;
        }

        playTrackAt(listPosition);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playing the track at the specified index and binds to the player service
     * if it is not bound yet.
     *
     * @param trackNumber the track number to play
     */
    private void playTrackAt(int trackNumber) {
        // The playlist's current index is moved first so the playlist handed to the service
        // already points at the requested track. The adapter item only confirms that the position
        // exists; when it is missing, or the service has not connected yet, no play intent is
        // sent.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }

        // Get the item at the list position
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackNumber);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);

                // The play action goes through startService with the track index, so the service
                // is also started and, being a started service, keeps running after this activity
                // unbinds.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", trackNumber);
                startService(intent);

                this.trackTitleView = null; // force rebinding immediately
                // serviceBound can be false while audioService is still set, after
                // onServiceDisconnected; then the same play intent is used to bind again,
                // otherwise the controls are rebound to the service at once.
                if (!this.serviceBound) {
                    this.serviceBindingPending = true;
                    bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences holding only the shuffle and repeat modes; they are separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.beldevik.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Changes the repeat mode for the playlist and service and displays a toast message.
     *
     * @param repeatMode   the new repeat mode
     * @param userFeedback information text to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userFeedback) {
        // Applies a repeat mode everywhere it is kept: the service, the local playlist, the
        // indicator icon and the preferences that getRepeatMode reads back. commit writes
        // synchronously, so the next menu preparation already sees the new value. A null or empty
        // feedback text shows no toast, which the menu handlers rely on.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (userFeedback != null && userFeedback.length() > 0) {
            showToast(userFeedback);
        }
    }

    /**
     * Changes the shuffle mode for the playlist and service and displays a toast message.
     *
     * @param playlistMode the new shuffle mode
     * @param userFeedback information text to display
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String userFeedback) {
        // Applies a shuffle mode to the local playlist, the service playlist, the list, the icon
        // and the preferences. Switching to SHUFFLE reorders the local list right away; the
        // service list is reordered only when there is no local list or hasSameOrder reports a
        // different order, so a service list already in the local order is not shuffled a second
        // time. SEQUENTIAL only changes the mode fields.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Generate new shuffle list if none or playlist has changed
                if (this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // All rows are redrawn after the order may have changed.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }

        if (userFeedback != null && userFeedback.length() > 0) {
            showToast(userFeedback);
        }
    }

    /**
     * Gets the current repeat mode from shared preferences.
     *
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF, so when preferences exist valueOf always gets a name,
        // and an unknown stored name makes it throw IllegalArgumentException. The fallbacks to the
        // playlist, the service and OFF are reached only when getPrefs returns null. Example: a
        // stored ALL_TRACKS returns ALL_TRACKS whatever the playlist's own field says.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode from shared preferences.
     *
     * @return the current shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as the default; the playlist and service
        // fallbacks run only when getPrefs returns null.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    playlistMode = this.audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Saves the list position, the player state and the current track number in
     * case the application closes and needs to be restored again later.
     */
    private void savePlaybackPrefs() {
        // Writes to the activity-private preferences the first fully visible row and, when a
        // playlist exists, its player state name and current index; nothing is written without a
        // layout manager. commit blocks until the write is done, so refreshPlaylistAdapter can
        // read the value right after a refresh.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is completely visible, findFirstCompletelyVisibleItemPosition
            // returns -1. Use 0 instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences(MODE_PRIVATE) is private to this activity and separate from the "AudioActivity"
            // preferences used for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*****************
     * MENU HANDLERS *
     *****************/

    /**
     * Provides the options menu from the audio_list_options_menu resource file.
     *
     * @param menu the menu to create options for
     * @return the result of the base implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and trims it to the current flags: share is removed when
        // disabled, refresh is removed unless needRefreshAction is set. The refresh item is kept
        // in refreshMenuItem so showRefreshOption and hideRefreshOption can expand and collapse
        // its action view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!this.shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Save the refresh action menu item to start a progress
        if (!this.needRefreshAction) {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request that arrived before the menu existed was kept in
            // startProgressWhenReady; it is applied now that the item exists, and
            // showRefreshOption clears the flag.
            if (this.startProgressWhenReady) {
                showRefreshOption();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is about to show, so the checked shuffle and repeat entries follow
     * the values in the preferences, including changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                MenuItem menuItem = submenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem menuItem = null;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry, which
                // covers OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Responds to selections from the options menu.
     *
     * @param item the menu item selected
     * @return true if the selection was handled; otherwise the result of the base implementation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles Refresh, Share, Stop, the shuffle and repeat radio items and
        // go-to-current-track; anything not marked handled is passed on to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it when PLAYLIST_EXPANDED delivers the new list.
                savePlaybackPrefs();
                this.expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text plus the track's web uri,
                // then the playlist's current track, then the app name. Example: the service plays
                // a track whose now-playing text is Song and which has a web uri; the message is
                // the listening_to string filled with Song, then a space and that uri.
                String message = "";
                // Use the name of the current track of the service,
                // otherwise the current track of the playlist
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // The no_track text is never shared, so a service showing that status
                    // contributes only the uri, if the item has a web one.
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && trackTitle.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if (this.playlist != null) {
                    // -1 means the playlist has no current track; the message then stays empty and
                    // falls back to the app name below.
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        message = buildListeningToText(this.playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNameUtils.getAppName(this, this.appNameResId));
                }
                // A plain text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent through startService with the service's own stop action, so it only
            // works once the player service has connected.
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries are ignored while no playlist is loaded; they then fall through
                // to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Always shows the no-current-track message; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the player service is bound and uses the playlist of this screen.
     */
    private boolean isServicePlayingPlaylist() {
        // Gate used by the controls, the seekbar listener and AudioServiceReceiver: UI updates and
        // prev or next commands go to the service only when it exists and Playlist.isSamePlaylist
        // matches its playlist with this screen's.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /*****************************
     * CONTEXT MENU HANDLERS     *
     *****************************/

    /**
     * Adds the context menu items for the track at the given position: (6) track info,
     * (1) ringtone, (2) notification sound, (3) alarm sound, (4) share.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each item carries the action in its group id and the list position in its item id, which
        // is how onContextItemSelected learns both. An invalid position adds nothing; a null item
        // still gets the ringtone, notification, alarm and share entries under a generic header.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is also hidden on devices without telephony, the same check
                // setAudioAsRingtone applies.
                if (this.ringtoneEnabled) {
                    // Disallow setting ringtone if not service available
                    if (hasPhoneService()) {
                        menu.add(REQUEST_CODE_RINGTONE, position, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    menu.add(REQUEST_CODE_NOTIFICATION, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(REQUEST_CODE_ALARM, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Responds to context menu item selections. The id of each menu item identifies the item selected.
     *
     * @param item the context menu item selected
     * @return true if the selection was handled; otherwise the result of the base implementation
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in populateContextMenu and the group id selects the
        // action; an item id of -1 goes straight to the base class.
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case REQUEST_CODE_RINGTONE:
                    // Each ringtone-type action runs the same chain: without WRITE_SETTINGS the
                    // user is sent to the system screen and onActivityResult continues; otherwise
                    // the storage permission is checked or requested and setAudioAsRingtone
                    // finally runs. The code and position travel across these asynchronous steps
                    // in permissionRequestCode and permissionRequestTrack.
                    if (this.ringtoneEnabled) {
                        // If not granted WRITE_SETTINGS permission, request it
                        // then get WRITE_EXTERNAL_STORAGE permission and set ringtone
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(REQUEST_CODE_RINGTONE, position);
                        } else {
                            // Already has WRITE_SETTINGS permission
                            // If not granted permission, request and continue
                            requestStoragePermissionAndSetRingtone(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    if (this.notificationEnabled) {
                        // If not granted WRITE_SETTINGS permission, request it
                        // then get WRITE_EXTERNAL_STORAGE permission and set ringtone
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            // Already has WRITE_SETTINGS permission
                            // If not granted permission, request and continue
                            requestStoragePermissionAndSetRingtone(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;
                case REQUEST_CODE_ALARM:
                    if (this.alarmEnabled) {
                        // If not granted WRITE_SETTINGS permission, request it
                        // then get WRITE_EXTERNAL_STORAGE permission and set ringtone
                        if (!canWriteSettings()) {
                            requestWriteSettingsThenSet(REQUEST_CODE_ALARM, position);
                        } else {
                            // Already has WRITE_SETTINGS permission
                            // If not granted permission, request and continue
                            requestStoragePermissionAndSetRingtone(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;
                // Shares the chosen row rather than the playing track; the text comes from
                // buildListeningToText and falls back to the app name when the track has neither
                // title nor uri.
                case 4:
                    if (this.shareEnabled) {
                        // Share the track with another app
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                String message = buildListeningToText(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppNameUtils.getAppName(this, this.appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the track and shows the progress dialog; the lookup itself starts
                // in onPrepareDialog for dialog 3, which reads pendingTrackItem.
                case 6:
                    // Show track info for the selected track
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            this.pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a remote, non-live track and plays it afterwards. The PLAY intent is
                // wrapped in a PendingIntent the cache service can fire later; it carries the
                // track index, playlist id and manager prefix, plus a second PendingIntent that
                // reloads this screen's playlist file. Each PendingIntent gets its own request
                // code from RequestCodes.next.
                case 11:
                    // Play selected track through the cache service
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && trackItem.type.isLiveStream() == false) {
                                int requestCode = RequestCodes.next();
                                Playlist listToPlay = this.playlist;
                                String title = trackItem.title;
                                Intent intent = new Intent("com.beldevik.myapp.audio.action.PLAY", null, this,
                                        AudioService.class);
                                intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", position);
                                intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                                if (listToPlay != null) {
                                    intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_ID", listToPlay.id);
                                }
                                intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio524521_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.beldevik.myapp.extra.TITLE", title);
                                }
                                Intent playlistLoadIntent =
                                        Audio524521_PlaylistManager.createLoadIntent(this,
                                                "Audio524521_playlist.json");
                                intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // If cache service is connected, call it directly;
                                    // otherwise, start the cache service
                                    if (this.audioCacheService != null) {
                                        // A connected cache service is called directly; otherwise
                                        // the same download is requested through a DOWNLOAD intent
                                        // with AUTOPLAY true, which also starts the service.
                                        this.audioCacheService.startDownload(trackItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without playback, again only for remote tracks that are not
                // live streams; the intent path sets AUTOPLAY false.
                case 12:
                    // Start downloading the selected track
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && trackItem.type.isLiveStream() == false) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.beldevik.myapp.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one the request is dropped.
                case 13:
                    // Cancel the download of the selected track
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14:
                    // Play selected track
                    playTrackAt(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play selected track
                    playTrackAt(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service plays; other rows are ignored.
                case 16:
                    // Pause the selected track if it is the current track of the service
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current track of the service
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    // Replay selected track from the start
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            // Replay from the start: the current track is sought to 0 and its
                            // saved cache progress reset, while any other row only has its saved
                            // progress reset, which needs the cache service. The list is redrawn
                            // when either happened.
                            boolean cacheUpdated = false;
                            boolean playingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                            if (playingTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(
                                            this.playlist.getUri(position), 0);
                                }
                                cacheUpdated = true;
                            } else {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(
                                            this.playlist.getUri(position), 0);
                                    cacheUpdated = true;
                                }
                            }
                            // Refresh the list if cache state changes
                            if (cacheUpdated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not connected.
                case 19:
                    // Delete cache for the selected track
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.beldevik.myapp.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldevik.myapp.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups clear handled so the base class gets the item.
                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE permission if it has not
     * already been granted to write ringtone file to external storage.
     *
     * @param requestCode the code to use to identify the type of ringtone.
     * @param position    the position of the item in the playlist.
     */
    private void requestStoragePermissionAndSetRingtone(
            int requestCode, int position) {
        // The code and track are stored before any check because the rationale dialog listener and
        // onRequestPermissionsResult read them later. With the storage permission already granted,
        // the request code is mapped to a RingtoneManager type (1 ringtone, 2 notification, 3
        // alarm), the sound is set at once and the stored values go back to -1.
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestTrack = -1;
        } else {
            // Check if should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request waits for the user to confirm the
                // explanation; the positive button requests with the stored permissionRequestCode,
                // and declining or cancelling clears the stored values so no later result sets a
                // sound.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio524521.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly; the outcome arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the which argument to tell OK from
     * Cancel; back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the result of a permissions request.
     *
     * @param requestCode  the request code
     * @param permissions  an array of permissions requested
     * @param grantResults the result of each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Maps the request code back to the ringtone type and uses the stored track position. An
        // empty grantResults, which the platform reports for an interrupted request, or a denial
        // sets nothing. The stored code and track are cleared after every result, including codes
        // passed to the base class.
        switch (requestCode) {
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.permissionRequestTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.permissionRequestTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(this.permissionRequestTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * Asks the user to open the screen for managing the write settings permission.
     */
    private void requestWriteSettingsThenSet(
            int requestCode, int position) {
        // Stores the action and track, then explains why the write-settings permission is needed.
        // OK opens the system screen for this package with ACTION_MANAGE_WRITE_SETTINGS, and the
        // user's return lands in onActivityResult under REQUEST_CODE_WRITE_SETTINGS; Cancel or
        // dismissal clears the stored values.
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this app, so the system screen shows the
                                // toggle for this package.
                                manageIntent.setData(Uri.parse("package:com.beldevik.myapp"));
                                startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Returns true if WRITE_SETTINGS permission is granted, or false, otherwise.
     *
     * @return true if WRITE_SETTINGS permission is granted, or false, otherwise.
     */
    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M WRITE_SETTINGS is granted at install time, so the method
        // reports true; from M on, Settings.System.canWrite gives the user's current choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows the track info dialog with the metadata of a stream.
     *
     * @param item     the track the metadata belongs to
     * @param metadata the stream metadata
     */
    private void onTrackInfoReady(final AudioItem item, final PlaylistResult metadata) {
        // Clears the running task and pending item first, then posts the dialog work to handler,
        // which was created with the activity on the main thread, so dialogs are touched there
        // whatever thread delivers the metadata. Inside the post the progress dialog is removed,
        // the fields filled, the scroll reset, and showingTrackInfo raised so onPrepareDialog
        // fills the view before dialog 2 shows.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio524521.this.removeDialog(3);
                    Audio524521.this.setTrackInfo(item, metadata);
                    Audio524521.this.trackInfoScrollY = 0;
                    Audio524521.this.showingTrackInfo = true;
                    Audio524521.this.showDialog(2);
                    Audio524521.this.isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns true if the address differs from the last one kept for stream metadata.
     */
    private boolean isNewMetadataUrl(String url) {
        // A null url never counts as new; any other url counts as new unless String.equals matches
        // it with lastMetadataHtml.
        return url != null && !url.equals(this.lastMetadataHtml);
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress shown while a lookup runs. The framework calls this once per id until removeDialog,
     * and calls onPrepareDialog before every show, which is where both dialogs get their content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing with OK or cancel clears showingTrackInfo, so a later
                                // save no longer records the dialog as showing and onCreate does
                                // not force a fresh playlist load.
                                Audio524521.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio524521.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds it anew; when no task is running
                        // nothing is cleared.
                        if (Audio524521.this.trackInfoTask != null) {
                            Audio524521.this.trackInfoTask.cancel(true);
                            Audio524521.this.trackInfoTask = null;
                            Audio524521.this.pendingTrackItem = null;
                            Audio524521.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the stored info strings into the inflated view; for dialog 3 it
     * starts the lookup that matches the pending track. The framework also calls it when restoring
     * a managed dialog after recreation, so a saved pendingTrackItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is true; every path raises the flag
            // just before showDialog(2).
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Title
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the stream status and the description all follow one rule:
                // a null or empty value hides the heading, the divider line and the text together.
                // The title never hides and shows track_has_no_title instead.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a post so it runs after the pending
                        // layout pass of the freshly filled ScrollView.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio524521.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The lookup depends on the track kind: live streams get stream metadata, asset files
            // are read locally and all other tracks are fetched by uri. The running task is kept
            // in trackInfoTask so cancelling the progress dialog or onDestroy can stop it.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Look up the stream metadata
                    if (isNewMetadataUrl(trackItem.uri)) {
                        // A new metadata url starts StreamMetadataTask, whose listener goes
                        // through onTrackInfoReady; otherwise the dialog shows at once with
                        // PlaylistResult.empty(), which setTrackInfo compares against and treats
                        // as no metadata.
                        this.pendingTrackItem = trackItem;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(PlaylistResult metadata) {
                                onTrackInfoReady(trackItem, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    onTrackInfoReady(trackItem, PlaylistResult.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                // The listener for the asset and uri tasks fills the info fields itself rather
                // than through setTrackInfo: the playlist title is used when the file has none,
                // the stream status is emptied so that section hides, and the description comes
                // from the playlist item.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album,
                                                  final String artist, final String year) {
                        Audio524521.this.trackInfoTask = null;
                        Audio524521.this.pendingTrackItem = null;
                        if (Audio524521.this.handler != null) {
                            Audio524521.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio524521.this.removeDialog(3);
                                    Audio524521.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Audio524521.this.trackInfoAlbum = album;
                                    Audio524521.this.trackInfoArtist = artist;
                                    Audio524521.this.trackInfoYear = year;
                                    Audio524521.this.trackInfoShoutcast = "";
                                    Audio524521.this.trackInfoDescription = trackItem.description;
                                    Audio524521.this.trackInfoScrollY = 0;
                                    Audio524521.this.showingTrackInfo = true;
                                    Audio524521.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (trackItem.isAsset()) {
                    // Read the metadata from the file in the assets
                    AssetFetchTask assetTask = new AssetFetchTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist.folder;
                        // An asset path is the playlist folder plus the track uri, or the uri
                        // alone when the folder is null or empty. Example: folder music and uri
                        // a.mp3 give music/a.mp3. this.playlist must be set here, since its folder
                        // is read without a check.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // AssetManager.openFd throws IOException for an asset that is missing or
                        // stored compressed; the catch then shows the dialog with only the
                        // playlist's title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio524521.this.removeDialog(3);
                                    Audio524521.this.setTrackInfo(trackItem, null);
                                    Audio524521.this.trackInfoScrollY = 0;
                                    Audio524521.this.showingTrackInfo = true;
                                    Audio524521.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any remaining track is treated as remote and its uri given to RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed in a post, after the current showDialog call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio524521.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the ringtone chain after the user returns from the write-settings screen. The
        // result code is not used; canWriteSettings reads the grant from the system instead. With
        // the permission and a stored request the storage step runs next; without it the stored
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestTrack != -1) {
                    requestStoragePermissionAndSetRingtone(this.permissionRequestCode,
                            this.permissionRequestTrack);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the device has a phone service or the service cannot be determined.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone; otherwise any phone type but
        // PHONE_TYPE_NONE counts. Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the
        // ringtone entry is hidden and setAudioAsRingtone refuses TYPE_RINGTONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService to set the track at the given position as a ringtone,
     * notification sound or alarm sound.
     *
     * @param position     the position of the track in the playlist
     * @param ringtoneType the RingtoneManager type
     */
    private void setAudioAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream
        // and, for TYPE_RINGTONE only, a phone service; the first failing check shows its own
        // toast and returns. When all pass, SetRingtoneService receives the item, the playlist
        // folder and the type, and SetRingtoneReceiver listens for its broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gets the display name of a RingtoneManager type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // TYPE_ALARM is handled before the switch; TYPE_RINGTONE and TYPE_NOTIFICATION have their
        // own names, and any other type throws IllegalArgumentException. The callers here only
        // pass these three types.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds the "listening to" share text for a track.
     */
    private String buildListeningToText(AudioItem item) {
        // Builds the title followed by the available details in parentheses, separated by commas
        // in the order artist, album, year, and appends the uri when the item has a web uri.
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). A track without
        // a title falls back to its uri, and an item with neither yields an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The uri follows the title after one space only for web uris; other uris are left
                // out of the text.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the "listening to" string; an empty one is returned as is,
        // so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Handles the music control buttons. Play sends the playlist and current index to the service;
     * prev and next go to the service only while it plays this playlist, and otherwise just move
     * the local index and redraw the list without starting playback. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    // A null playlist plays index 0; otherwise the playlist's getCurrentIndex
                    // value is passed as it is.
                    intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the progress of the Refresh action, or flags it to be shown once the menu is ready.
     */
    private void showRefreshOption() {
        // If the menu already exists the refresh item's action view is expanded now; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it. The flag is also saved in the
        // bundle, so a pending progress survives recreation.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Hides the progress of the Refresh action.
     */
    private void hideRefreshOption() {
        // With no menu item only the flag is cleared, so a later menu creation does not show the
        // progress.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Associates the seekbar, the time views and the track title with the player service.
     */
    private void bindPlayerUi() {
        // Syncs the seekbar, the time texts, the title and the play or pause button with the
        // service, but only when the service exists and plays this screen's playlist; otherwise
        // every control is reset to the idle state and the list redrawn. seekBar is looked up
        // again on each call because onStop clears it.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seekbar uses the same units as the service's duration and position, so
                    // progress can be passed to seekTo unchanged.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was reset, no status is known or
                    // the status is the no_track text; a status set by a broadcast, such as an
                    // error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the controls then show 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second update loop; seekBarUpdater reschedules itself for
                        // as long as the service keeps playing.
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist;
                // progress set by the updater and by broadcasts arrives with fromUser false and is
                // ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio524521.this.audioService != null) {
                            if (Audio524521.this.isServicePlayingPlaylist()) {
                                Audio524521.this.audioService.seekTo(progress);
                            }
                            Audio524521.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: disabled seekbar, play button, zeroed times, the no_track title and no
            // blinking.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts Audio524521_PlaylistManager to load the playlist file.
     *
     * @param maxAgeMillis the maximum age of the playlist file
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to read the JSON file; it answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("com.beldevik.myapp.Audio524521.PlaylistManager.action.LOAD", null, this,
                Audio524521_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524521_playlist.json");
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts Audio524521_PlaylistManager to save the playlist file.
     */
    private void savePlaylistFile() {
        // The playlist is handed over through the static setCurrentPlaylist before the SAVE
        // intent, and the file name matches the one used for loading and expanding.
        Intent intent = new Intent("com.beldevik.myapp.Audio524521.PlaylistManager.action.SAVE", null, this,
                Audio524521_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524521_playlist.json");
        Audio524521_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the pause button while playing the playlist of this screen, and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when the service is playing and
        // plays this playlist, play in every other case. Example: while a different playlist
        // plays, this screen shows play.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inactive shuffle resets the icon and uses the secondary tint; SHUFFLE keeps the current icon
     * and uses the primary tint, so the tint alone marks the active mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
            // icon and differ only in tint, secondary for OFF and primary for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick taps on shuffle or repeat update the
     * message already shown instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; when a view is not found the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is not found, since it is saved in the bundle and
     * compared with no_track by bindPlayerUi and the receiver.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is forced visible because the blink may stop during its invisible phase; nothing
     * happens before currentTimeView has been cached by a time update.
     */
    void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service reports Paused and stopped again by stopTimeBlink on any other
     * state.
     */
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Returns true if the cached file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // A file counts only with a connected cache service and a non-empty name; the service
        // turns the name into a full path before File.exists checks it.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the track and its stream metadata, if any.
     */
    void setTrackInfo(AudioItem item, PlaylistResult metadata) {
        // With metadata the stream's own title is appended after two line breaks, and the status
        // block lists server status, listeners, peak, maximum and bitrate on separate lines, where
        // a serverStatus of 0 reads as offline. Without metadata only the item's title is kept.
        // Artist, album and year are always emptied, which hides those sections in dialog 2.
        if (metadata != null && metadata != PlaylistResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and stream title Song give Radio, an empty line, then
            // Song; an empty stream title leaves just Radio.
            if (metadata.getTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Resets the seekbar and the current time view.
     */
    private void resetProgress() {
        // Used on Stopped: the seekbar goes back to 0 and the elapsed time to 0:00, while the
        // total time is left as it was.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the new playlist to the player service, keeping the current track and player state
     * of the service playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service without losing its place.
        // Both callers assign this.playlist before calling, so matches compares against the new
        // list. When the service list does not match it, a different playlist returns early and
        // leaves the service alone; the same playlist keeps the service's index if it still points
        // at the playing item, or else searches the new list for that item, first by item then by
        // uri.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service index is -1 and the playing item sits at 4 in
                            // the new list; indexOf returns 4 and setCurrentIndex(4) runs. If
                            // neither search finds it, the index stays -1 and the new list keeps
                            // its own current index.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied onto the new list before the handover, so
                // state shown from the playlist stays the same.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ensures the shuffle and repeat icons show the current modes.
     */
    private void updateIndicators() {
        // Both icons follow the preference values, the same source as the menu check marks.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*************************
     * SERVICE INITIALIZATION
     *************************/

    /**
     * The player service connection
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the service is taken from the binder, the controls are rebound, and
            // paused playback of this playlist starts the blink; then the playlists are reconciled
            // and any pending autoplay runs last, after the service knows the playlist. If the
            // reference yields null, the null checks below skip every service step.
            Audio524521.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio524521.this.serviceBound = true;

            // Associate the player controls with the service now that it is bound
            bindPlayerUi();

            // If playback is paused, start blinking the current time view
            if (Audio524521.this.audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (Audio524521.this.audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // Share the playlist between the activity and the service
            if (Audio524521.this.playlist != null && Audio524521.this.audioService != null) {
                Playlist servicePlaylist = Audio524521.this.audioService.getPlaylist();
                // A service with a non-empty list that isSamePlaylist matches becomes the source
                // of truth; an empty or absent service list gets this screen's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio524521.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity, the adapter and the service share one Playlist
                        // object, so index and mode changes on either side are seen by both.
                        Audio524521.this.playlist = servicePlaylist;
                        Audio524521.this.audioService.startPosition = 0;
                        Audio524521.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio524521.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service continues with this screen's playlist; playback goes on.
                    // startPosition is zeroed first so a later play starts from the beginning.
                    Audio524521.this.audioService.setPlaylist(Audio524521.this.playlist);
                    Audio524521.this.audioService.startPosition = 0;
                    Audio524521.this.audioService.setAutoPlay(false);
                }
                // Play the indexed track, or the first track if autoplay is pending
                if (Audio524521.this.autoPlayTrackIndex >= 0) {
                    // Autoplay here covers a playlist that was ready before the service connected;
                    // refreshPlaylistAdapter covers the opposite order. Both reset the index so
                    // only one of them plays.
                    playTrackAt(Audio524521.this.autoPlayTrackIndex);
                    Audio524521.this.autoPlayTrackIndex = -1;
                    Audio524521.this.autoPlayPending = false;
                } else if (Audio524521.this.autoPlayPending) {
                    playTrackAt(0);
                    Audio524521.this.autoPlayPending = false;
                }
            }

            // Ensure the shuffle and repeat icons show the current playlist mode
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference, which makes
            // playTrackAt bind again on the next play.
            Audio524521.this.serviceBound = false;
        }
    };

    /**
     * The cache service connection
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service is pointed at audio_cache.dat, this screen's cache file
            // is merged in, and a new CachePlaylistTask reconciles the cache state of every track
            // in the background; onStop cancels that task.
            Audio524521.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio524521.this.cacheServiceBound = true;
            Audio524521.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio524521.this.audioCacheService.loadAndMerge("Audio524521_cache.dat");
            Audio524521.this.cacheSyncTask = new CachePlaylistTask();
            // The task reads the activity's fields through this reference rather than taking
            // parameters.
            Audio524521.this.cacheSyncTask.activity = Audio524521.this;
            Audio524521.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio524521.this.cacheServiceBound = false;
            Audio524521.this.cacheServiceHandle = null;
        }
    };

    /**
     * Blinks the current time view while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the elapsed time and then flips blinkVisible, so successive
            // ticks alternate; nothing toggles before currentTimeView has been cached.
            if (Audio524521.this.currentTimeView != null) {
                if (Audio524521.this.blinkVisible) {
                    Audio524521.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio524521.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio524521.this.blinkVisible = !Audio524521.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seekbar and the current time every second while playing
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms while the service plays; the chain ends once playback
            // stops, the service reference is gone or onStop has cleared seekBar.
            if (Audio524521.this.audioService != null) {
                if (Audio524521.this.seekBar != null) {
                    int position = Audio524521.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio524521.this.seekBar.setProgress(position);
                        Audio524521.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to setProgress, which ProgressBar clamps to its
                        // minimum, while the text shows 0:00.
                        Audio524521.this.seekBar.setProgress(position);
                        Audio524521.this.setCurrentTimeText("0:00");
                    }
                    if (Audio524521.this.audioService.isPlaying()) {
                        Audio524521.this.seekBar.postDelayed(Audio524521.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The player service broadcast receiver - from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the service plays this screen's playlist, so
         * playback of another playlist never changes these controls. STATE_CHANGED updates
         * buttons, progress and blink and then redraws the list; POSITION_CHANGED moves the
         * seekbar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.beldevik.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.beldevik.myapp.extra.STATE");
                intent.getIntExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact enum name sent by the service; a missing or unknown name
                // throws.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause at once and zeroes the progress, before the new track
                    // has a position.
                    case Preparing:
                        if (Audio524521.this.audioService != null) {
                            Audio524521.this.setTrackTitle(Audio524521.this.audioService.getNowPlayingText());
                        }
                        Audio524521.this.updatePlayPauseButtons(true);
                        Audio524521.this.stopTimeBlink();
                        if (Audio524521.this.seekBar != null) {
                            Audio524521.this.seekBar.setProgress(0);
                        }
                        Audio524521.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows play; the title is emptied unless it
                    // already reads no_track, so that message stays.
                    case Stopped:
                        Audio524521.this.resetProgress();
                        Audio524521.this.updatePlayPauseButtons(false);
                        Audio524521.this.stopTimeBlink();
                        // If the status text has already been set to No track, then leave it;
                        // otherwise, clear it after stopping
                        if (Audio524521.this.statusText != null
                                && !Audio524521.this.statusText.equals(getString(R.string.no_track))) {
                            Audio524521.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebinds the whole UI, which also sets the new duration and restarts
                    // the update loop.
                    case Playing:
                        Audio524521.this.bindPlayerUi();
                        Audio524521.this.updatePlayPauseButtons(true);
                        Audio524521.this.stopTimeBlink();
                        break;
                    // Paused shows play and blinks the elapsed time until another state stops it.
                    case Paused:
                        Audio524521.this.updatePlayPauseButtons(false);
                        Audio524521.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio524521.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldevik.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio524521.this.seekBar != null) {
                    // The seek position arrives in the seekbar's units and is shown both as
                    // progress and as formatted elapsed time.
                    int seekPosition = intent.getIntExtra("com.beldevik.myapp.extra.SEEK_POSITION", 0);
                    Audio524521.this.seekBar.setProgress(seekPosition);
                    Audio524521.this.setCurrentTimeText(TimeFormatter.format(
                            seekPosition));
                }
            } else if ("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.beldevik.myapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: while the service is Stopped and the title
                // shows a track name, a non-empty text is replaced by an empty string, matching
                // the Stopped branch above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (Audio524521.this.audioService != null) {
                        if (Audio524521.this.audioService.getState() == AudioService.State.Stopped) {
                            if (Audio524521.this.statusText != null) {
                                if (!Audio524521.this.statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                Audio524521.this.setTrackTitle(trackTitle);
            } else if ("com.beldevik.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used directly
            } else if ("com.beldevik.myapp.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; otherwise the message replaces it.
                String errorMessage = intent.getStringExtra("com.beldevik.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio524521.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A reference to the receiver for handling SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;


    /**
     * The audio cache service broadcast receiver - from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not used for this implementation
        }
    }

    /**
     * The PlaylistManager broadcast receiver - from Audio524521_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's
         * playlist with the modes from the preferences, sync it with the service, refresh the list
         * and icons, and hand it to the service when the service had no playlist or the same one;
         * LOADED also saves the list back and rebinds the player UI. NOT_LOADED starts an
         * expansion, and an ERROR_EXPANDING status hides the Refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the playlist to the service if the service has no playlist
                // or plays the same playlist
                boolean bootPlayer = false;
                // bootPlayer is decided against the old this.playlist, before it is replaced
                // below.
                if (Audio524521.this.audioService != null) {
                    Playlist servicePlaylist = Audio524521.this.audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(Audio524521.this.playlist)) {
                        bootPlayer = true;
                    }
                }

                // The preference modes override those stored in the file, so the user's current
                // shuffle and repeat choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist localPlaylist = Audio524521_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio524521.this.playlist = localPlaylist;
                    Audio524521.this.playlist.repeatMode = repeatMode;
                    Audio524521.this.playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(Audio524521.this.playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Writes the list straight back to the same file, now carrying the modes from
                    // the preferences.
                    savePlaylistFile();
                    // audioService is non-null here because bootPlayer is only set while it
                    // exists.
                    if (bootPlayer) {
                        Audio524521.this.audioService.setPlaylist(Audio524521.this.playlist);
                        Audio524521.this.audioService.startPosition = 0;
                    }

                    // Rebinding after the handover lets the seekbar and buttons reflect the
                    // service that now holds this list.
                    bindPlayerUi();

                    if (Audio524521.this.audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            // Start blinking if paused
                            if (Audio524521.this.audioService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist when there is no file
                expandPlaylist();
            } else if ("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the playlist to the service if the service has no playlist
                // or plays the same playlist
                boolean bootPlayer = false;
                if (Audio524521.this.audioService != null) {
                    Playlist servicePlaylist = Audio524521.this.audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(Audio524521.this.playlist)) {
                        bootPlayer = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist localPlaylist = Audio524521_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio524521.this.playlist = localPlaylist;
                    Audio524521.this.playlist.repeatMode = repeatMode;
                    Audio524521.this.playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(Audio524521.this.playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if (bootPlayer) {
                        Audio524521.this.audioService.setPlaylist(Audio524521.this.playlist);
                        Audio524521.this.audioService.startPosition = 0;
                    }
                }
                // The Refresh progress ends whether or not the manager returned a playlist.
                hideRefreshOption();
            } else if ("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.beldevik.myapp.Audio524521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * An asynchronous task to synchronize the cache state of the playlist and update the adapter
     * on completion.
     */
    final class CachePlaylistTask extends AsyncTask {
        /**
         * A reference to the activity.
         */
        Audio524521 activity;

        /**
         * Synchronizes the cache state of each track with the cache settings and the player state.
         *
         * @return true if an update is needed; false otherwise
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on the AsyncTask worker thread and reads the activity's playlist and services
            // directly. For each cached track it reconciles the cached flag with the cache setting
            // and file presence, queues downloads when auto download is on, and marks playing or
            // streaming tracks that are no longer current as STOPPED; with the player service it
            // also writes the current track's PLAYING, STREAMING or PAUSED status. The result
            // tells onPostExecute whether to redraw.
            boolean updateNeeded = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheMode = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(); notCurrent is then true through samePlaylist alone, and
                    // the current-track block below is skipped.
                    AudioItem currentItem = samePlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackTotal = this.activity.playlist.size();
                    for (int i = 0; i < trackTotal; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.isInCache(trackUri)) {
                                CacheItem cache = this.activity.audioCacheService.getCacheItem(trackUri);
                                // A flagged track loses its flag unless caching is on and its file
                                // exists. Example: cacheMode false with the file present still
                                // clears the flag, since both conditions are needed to keep it.
                                if (cache.cached) {
                                    if (!(cacheMode && this.activity.cacheFileExists(cache.fileName))) {
                                        // Stop playing from a file that is not available
                                        this.activity.audioCacheService.setFlag(trackUri, false);
                                        updateNeeded = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED track regains its flag when caching
                                    // is on and the file exists; otherwise its status drops to
                                    // NONE. Either outcome counts as a change.
                                    if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cacheMode && this.activity.cacheFileExists(cache.fileName)) {
                                            this.activity.audioCacheService.setFlag(trackUri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }

                                // Auto download only queues remote, non-live tracks. The else
                                // branch runs whenever the track is not QUEUED with auto download
                                // on, and turns a leftover PLAYING or STREAMING status into
                                // STOPPED for any track that is not the service's current one.
                                if (autoDownload == true
                                        && cache.status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && item.type.isLiveStream() == false) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    if (cache.status == CacheItem.CacheStatus.PLAYING
                                            || cache.status == CacheItem.CacheStatus.STREAMING) {
                                        boolean notCurrent = !samePlaylist || !isCurrent;
                                        if (notCurrent) {
                                            // Clean up current track that was stopped
                                            this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                            updateNeeded = true;
                                        }
                                    }
                                }
                            }

                            // Only the current track of the service's playlist gets a live status;
                            // a paused track becomes PAUSED, and one neither playing nor paused
                            // keeps whatever status it had.
                            if (samePlaylist) {
                                if (isCurrent) {
                                    // Update the current track that is playing or paused
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                            updateNeeded = true;
                                        } else {
                                            this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                            updateNeeded = true;
                                        }
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flag and the DOWNLOADED status
                    // are reconciled; playback statuses and queued downloads are left alone.
                    int trackTotal = this.activity.playlist.size();
                    for (int i = 0; i < trackTotal; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (this.activity.audioCacheService.isInCache(trackUri)) {
                                CacheItem cache = this.activity.audioCacheService.getCacheItem(trackUri);
                                if (cache.cached) {
                                    if (!(cacheMode && this.activity.cacheFileExists(cache.fileName))) {
                                        // Stop playing from a file that is not available
                                        this.activity.audioCacheService.setFlag(trackUri, false);
                                        updateNeeded = true;
                                    }
                                } else {
                                    if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cacheMode && this.activity.cacheFileExists(cache.fileName)) {
                                            this.activity.audioCacheService.setFlag(trackUri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The boolean is boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(updateNeeded);
        }

        /**
         * Refreshes the list if the cache state of any track changed.
         *
         * @param updateNeeded the result of {@link #doInBackground(Object[])}
         */
        @Override
        protected final void onPostExecute(Object updateNeeded) {
            // Runs on the main thread after doInBackground, so the adapter can be notified
            // directly.
            boolean needRefresh = ((Boolean) updateNeeded).booleanValue();
            if (!isCancelled()) {
                if (needRefresh) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldevik.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Pushes the track info fields into the views of the track info dialog (dialog 2). */
    void setTrackInfoTxt() {
        TrackInfoViews.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
    }
}
