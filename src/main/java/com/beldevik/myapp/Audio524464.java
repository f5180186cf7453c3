/*
 * Runs a screen that shows one playlist of audio tracks and controls its playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. onCreate builds the playlist
 * directly from resource arrays, or, when the arrays need expanding, asks
 * Audio524464_PlaylistManager to load or expand it; the manager's answer arrives as a local
 * broadcast that PlaylistManagerReceiver turns into a playlist swap. onStart binds both services
 * and registers three receivers, and onStop saves the playlist and undoes each of those steps.
 * Playback commands reach the service as intents sent with startService. The seek bar, buttons,
 * title and times are kept in step by bindPlaybackUi and by AudioServiceReceiver. Context menu
 * actions set a track as ringtone, notification or alarm sound after permission checks, share it,
 * show its info in managed dialogs, or manage its cached download.
 */
package com.beldevik.myapp;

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

public class Audio524464 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * A single static instance shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch background painted on the music controls bar by onToolbarSwatchReady; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int backgroundColor;
    /**
     * Text last put in the track title view by setTrackTitle. It is saved under "StatusText",
     * reapplied in onCreate, and compared against the no_track string to decide whether a
     * broadcast or bindPlaybackUi may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection.onServiceConnected and set to null only in
     * onDestroy, so it keeps its reference after onStop unbinds; every use here checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Receives the service's local broadcasts; it is non-null exactly while registered, which lets
     * onStart and onStop register and unregister it once each.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True only when bindService for AudioCacheService returned true, or after the connection
     * callback; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist; it is started when the
     * cache service connects and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog;
     * onSaveInstanceState reads the scroll position from it and onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across recreation, reapplied after the
     * description is set, and reset to 0 each time new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the track info dialog's contents. fillTrackInfo writes
     * them, onPrepareDialog shows them, and they survive recreation under the TrackInfo bundle
     * keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. Saved as "GettingTrackInfo",
     * so a recreated activity knows a fetch was under way and loads the playlist with no age
     * limit.
     */
    AudioItem pendingItem;
    /**
     * Fetch task running for pendingItem; it is cancelled and cleared when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI for which no metadata fetch is started: isNewTrackUrl returns false for it, and
     * onPrepareDialog then shows the info dialog with empty metadata. It is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; the playlist is then
     * loaded from and saved to Audio524464_playlist.json rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, the service connection or a list refresh starts track 0
     * and then clears it.
     */
    private boolean autoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when refresh was
     * removed, and showRefreshIcon and hideRefreshIcon act on it only when set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before refreshItem existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. It is saved in the bundle, and on recreation it
     * makes onCreate load the playlist file with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here. It is replaced by the service's own Playlist object when both hold the
     * same list, and by the manager's playlist on the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private CacheServiceConnection pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id from AppNameUtils used for the app name in share texts; -1 means it has not been
     * looked up yet.
     */
    int appNameIndex = -1;
    /**
     * Request kind waiting for a permission, 1 ringtone, 2 notification or 3 alarm, paired with
     * pendingItemIndex; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already made
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and the time labels, and for active shuffle
     * and repeat icons; applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from primaryColor by
     * ThemeUtils in applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindingPending marks a bindService call whose
     * connection has not arrived yet. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * The four flags below switch the context and options menu entries on or off; all start true
     * and nothing here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink shown while paused; each BlinkTimer tick shows or hides the current time
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start, taken from the "AutoPlayTrack" intent extra; -1 means none. It is used once,
     * by refreshPlaylistView or onServiceConnected, whichever first finds both the playlist and
     * the service, and is then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Yields "audio_event", the lowercased type name plus the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.beldevik.myapp.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.beldevik.myapp.R.string.Audio524464_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class calls this. audio_main must contain the recycler view, because onCreate and
     * many handlers use it without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(com.beldevik.myapp.R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved state, and then chooses how to get the playlist: through
     * the playlist manager when the arrays need expanding, or built at once from resources
     * otherwise. Playback state is not touched here; onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.beldevik.myapp.R.string.Audio524464_activity_title);
        // The controls live in a ViewStub; inflating it with NO_ID lets the inflated root keep the
        // id from its own layout. A null result hides the stub.
        ViewStub stub = findViewById(com.beldevik.myapp.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.beldevik.myapp.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and looked up only while null;
        // setPlayPauseVisible uses the same lazy lookup, so either method may run first.
        if (this.playButton == null) {
            this.playButton = findViewById(com.beldevik.myapp.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(com.beldevik.myapp.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(com.beldevik.myapp.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(com.beldevik.myapp.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(com.beldevik.myapp.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.beldevik.myapp.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(com.beldevik.myapp.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The name resource is looked up once; later calls keep the first value.
        if (this.appNameIndex == -1) {
            this.appNameIndex = AppNameUtils.getAppNameResId(this);
        }
        // Becomes true when a track info fetch was in progress at save time; like an open info
        // dialog it makes the playlist load pass 0 as the maximum file age.
        boolean restoring = false;
        if (savedInstanceState != null) {
            // Reads back the keys written by onSaveInstanceState. A missing key gives false, null
            // or the 0 default, which matches a fresh start.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoring = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is pushed to the view here; with none, bindPlaybackUi sets the
            // title during onStart.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack names a track to start once both the playlist and the service are ready;
        // the default -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlay = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one broadcasts its result to playlistReceiver, which onStart registers.
        if (!Audio524464_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.beldevik.myapp.R.array.Audio524464_track_types, com.beldevik.myapp.R.array.Audio524464_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours, the maximum file age on a fresh start; with the info
                // dialog open or a fetch being restored the age passed is 0.
                loadPlaylistFile((this.showingTrackInfo || restoring) ? 0L : 86400000L);
            } else {
                // A plain playlist is built synchronously from the four parallel resource arrays,
                // with shuffle and repeat from preferences, and shown at once without a manager
                // round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets this same id on the playlist it hands to the manager.
                builder.id = "Audio524464/playlist_964923_647135_524464";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.beldevik.myapp.R.array.Audio524464_track_files, com.beldevik.myapp.R.array.Audio524464_track_titles, com.beldevik.myapp.R.array.Audio524464_track_descriptions, com.beldevik.myapp.R.array.Audio524464_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start; after recreation the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.refreshNeeded = Playlist.isExpandable(this, com.beldevik.myapp.R.array.Audio524464_track_types, com.beldevik.myapp.R.array.Audio524464_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            // When an expansion is running, the refresh progress shows at once, or is deferred
            // through refreshPending until the menu exists.
            if (Audio524464_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.beldevik.myapp.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means take the text color from the toolbar theme; onToolbarSwatchReady calls again
        // later with a real color.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls: primaryColor for play, pause, previous, next, the title and both times,
     * and secondaryColor for the shuffle and repeat indicators. A color of -1 means read the
     * toolbar theme's text color, and any other value is used directly; with no toolbar theme
     * attribute the previous primaryColor stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, com.beldevik.myapp.R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, toolbarThemeAttr));
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and keeps that value when the toolbar theme
        // attribute resolves to 0.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, com.beldevik.myapp.R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyles(this, toolbarThemeAttr), this.primaryColor);
        }
        ImageView playView = findViewById(com.beldevik.myapp.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(com.beldevik.myapp.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(com.beldevik.myapp.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = findViewById(com.beldevik.myapp.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = findViewById(com.beldevik.myapp.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(com.beldevik.myapp.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(com.beldevik.myapp.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(com.beldevik.myapp.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(com.beldevik.myapp.R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar background as it is; the foreground colors
     * are applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicLayout = findViewById(com.beldevik.myapp.R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Binds both services and registers the three local receivers. Each step checks its own flag
     * or field, so a second onStart without onStop does not bind or register twice. Ends by
     * syncing the controls with whatever the service currently reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // PLAYER_TYPE 0 is the same value the play intents in this class send.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.beldevik.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The return value of bindService is kept, so a failed bind leaves cacheBound false
            // and onStop does not try to unbind it.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they only see broadcasts
        // sent through it inside this app's process.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.beldevik.myapp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.beldevik.myapp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.beldevik.myapp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.beldevik.myapp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter rtFilter = new IntentFilter("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, rtFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // On the first start audioService is still null, and the controls show the no-track state
        // until the connection arrives.
        bindPlaybackUi();
    }

    /**
     * When the screen comes back from being stopped, an expandable playlist is refreshed according
     * to the manager's status: EXPANDED runs the expansion again, and SAVED reloads the file with
     * the 24 hour limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio524464_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Stores the list scroll and the playback position in preferences each time the screen leaves
     * the foreground, before the process may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.beldevik.myapp.R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in the same order of concerns. The playlist file is saved first, while
     * this.playlist is current, unless the manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio524464_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The reconcile task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on every item.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still in progress is released too, because bindService registered the connection
        // even before it connected.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached title view and seek bar makes bindPlaybackUi and setTrackTitle look
        // them up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and drops any deferred request.
        hideRefreshIcon();
    }

    /**
     * Cancels any track info fetch and clears its item before the activity goes away; the service
     * reference is also released here and nowhere else.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when set, so after
     * recreation a null item means no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // value is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager service to expand the resource arrays into a full playlist and
     * save it when done. A Playlist with the same id and modes, built without tracks, is put into
     * the manager's current-playlist slot before the service starts. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldevik.myapp.Audio524464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524464_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio524464/playlist_964923_647135_524464";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio524464_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not data: the files, titles, descriptions and types
        // arrays, which are matched by index.
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID", com.beldevik.myapp.R.array.Audio524464_track_files);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID", com.beldevik.myapp.R.array.Audio524464_track_titles);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.beldevik.myapp.R.array.Audio524464_track_descriptions);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.beldevik.myapp.R.array.Audio524464_track_types);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524464_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write Audio524464_playlist.json after
        // expanding, so a later load finds the file.
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * Puts this.playlist into the adapter, creating the adapter on the first call, scrolls back to
     * the saved row, and may start a track. Autoplay needs both the playlist and the service:
     * autoPlayIndex wins over autoPlay, and a track starts only when the service is stopped, or
     * paused on a different playlist.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.beldevik.myapp.R.layout.audio_list_row_audio524464));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; it is 0 on the
            // first run.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: AutoPlayTrack 3 with the service paused on this same playlist starts
            // nothing, keeping the paused track; autoPlayIndex is still reset to -1.
            if (this.autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                if (!this.autoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlay = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index the playlist's current track, hands the whole playlist to the service and starts
     * it with TRACK_INDEX. Nothing is sent when the adapter has no item at index or the service is
     * not connected. When the binding was lost, the same intent is used to bind again, and the
     * controls sync then waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Playback starts at position 0 instead of any position left from before.
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes bindPlaybackUi replace the title with the new now-playing
            // text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackUi();
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, unlike listIndex and the
     * playback state, which use getPreferences for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldevik.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the enum name
     * under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast, which
     * is how the menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist. Turning shuffle on reshuffles
     * this playlist first, then the service's playlist only when hasSameOrder reports that its
     * order differs from the already shuffled local one. The rows are redrawn, the icon updated
     * and the mode stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The rows are redrawn so they show the new order and mode.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, with OFF as its default. Enum.valueOf throws
     * IllegalArgumentException when the stored string is not a RepeatMode name. The playlist and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as default; a string
     * that is not a ShuffleMode name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current track, in this activity's preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always visible action with its icon, or removes it. Refresh is kept only
     * when refreshNeeded, and its item is captured in refreshItem so showRefreshIcon can expand
     * it; a refresh requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.beldevik.myapp.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.beldevik.myapp.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.beldevik.myapp.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.beldevik.myapp.R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.beldevik.myapp.R.id.refresh);
            if (this.refreshPending) {
                showRefreshIcon();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.beldevik.myapp.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu item that matches the stored modes; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(com.beldevik.myapp.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem selectedMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.beldevik.myapp.R.id.shuffle_mode_off : com.beldevik.myapp.R.id.shuffle_mode_on);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(com.beldevik.myapp.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = com.beldevik.myapp.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = com.beldevik.myapp.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = com.beldevik.myapp.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedMenuItem = submenu.findItem(selectedId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the handled items. The shuffle items apply their mode but leave handled
     * false, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.beldevik.myapp.R.id.goto_current_track:
                Toast.makeText(this, com.beldevik.myapp.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.beldevik.myapp.R.id.refresh:
                // The scroll and current track are saved first, so the list can return to that row
                // when the expanded playlist replaces it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.beldevik.myapp.R.id.repeat_mode_all:
                // Each repeat item applies only while a playlist is loaded; without one it falls
                // through to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldevik.myapp.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldevik.myapp.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldevik.myapp.R.id.share: {
                // Share text: with a track in the service, "listening to" plus its now-playing
                // title, unless that is the no_track text, followed by the item's web URI. With a
                // title missing, only the URI is shared. Without a service track, the playlist's
                // current item is described by describeNowPlaying; when both give nothing,
                // "listening to" with the app name is used.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.beldevik.myapp.R.string.no_track))) {
                        nowPlaying = getString(com.beldevik.myapp.R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0 ? getString(com.beldevik.myapp.R.string.listening_to, AppNameUtils.getAppName(this, this.appNameIndex)) : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case com.beldevik.myapp.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.beldevik.myapp.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.beldevik.myapp.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and holds the same playlist as this screen, whatever its
     * playback state; the controls use it to choose between commanding the service and acting on
     * the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Item ids carry the playlist index and group ids carry the action: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share; onContextItemSelected decodes them the same way. The
     * ringtone entry also needs telephony. An invalid index adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to the generic menu title.
                menu.add(6, index, 0, com.beldevik.myapp.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.beldevik.myapp.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, com.beldevik.myapp.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, com.beldevik.myapp.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, com.beldevik.myapp.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, com.beldevik.myapp.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 need the
     * WRITE_SETTINGS grant first, which canWriteSettings reports as granted below Android M;
     * without it the user is asked and the request resumes in onActivityResult. Every id other
     * than -1 counts as handled, even when no playlist or item was found.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            if (type != 6) {
                Intent shareIntent = null;
                boolean replay = false;
                switch (type) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, index);
                                break;
                            }
                            requestWriteSettingsPermission(1, index);
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, index);
                                break;
                            }
                            requestWriteSettingsPermission(2, index);
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, index);
                                break;
                            }
                            requestWriteSettingsPermission(3, index);
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String nowPlaying = describeNowPlaying(audioItem);
                                    String shareText = nowPlaying.length() == 0 ? getString(com.beldevik.myapp.R.string.listening_to, AppNameUtils.getAppName(this, this.appNameIndex)) : nowPlaying;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, com.beldevik.myapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.beldevik.myapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Download, then play: the play intent is wrapped in a
                                // PendingIntent and handed to the cache service with the download
                                // request, together with a PendingIntent that loads the saved
                                // playlist file. Only remote items that are not live streams
                                // qualify.
                                int requestCode = RequestCodes.next();
                                Playlist playlistToPlay = this.playlist;
                                String trackTitle = audioItem.title;
                                Intent intentToPlay = new Intent("com.beldevik.myapp.audio.action.PLAY", null, this, AudioService.class);
                                intentToPlay.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", index);
                                intentToPlay.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                                if (playlistToPlay != null) {
                                    intentToPlay.putExtra("com.beldevik.myapp.extra.PLAYLIST_ID", playlistToPlay.id);
                                }
                                intentToPlay.putExtra("com.beldevik.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio524464_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intentToPlay.putExtra("com.beldevik.myapp.extra.TITLE", trackTitle);
                                }
                                Intent loadPlaylistIntent = Audio524464_PlaylistManager.createLoadIntent(this, "Audio524464_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so the two are not treated as the same
                                // pending intent.
                                intentToPlay.putExtra("com.beldevik.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intentToPlay, 0);
                                if (autoplayIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.beldevik.myapp.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Queues a download without playing, through the bound service or through
                        // a DOWNLOAD intent when not bound.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling goes only through the bound service; without a binding the
                        // action does nothing.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop apply only when index is the current track of the service's
                    // playlist and that playlist is this one.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Restart from the beginning: for the service's current track it seeks to 0;
                    // the saved progress for the track is reset to 0 whenever the cache service is
                    // bound. The rows redraw only if one of these happened.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                }
                                replay = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                replay = true;
                            }
                            if (replay) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the item's cached file, directly or through a DELETE intent to the
                    // cache service.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.beldevik.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Connection for AudioService. On connect it stores the service, syncs the controls, starts
     * the blink if this playlist is paused, then reconciles playlists: a non-empty service
     * playlist with the same identity replaces this screen's object, so both share one index and
     * order, while an empty or missing one receives ours. A different non-empty playlist in the
     * service is left alone. Pending autoplay then starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio524464.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio524464.this.serviceBound = true;
            Audio524464.this.bindPlaybackUi();
            checkRefreshEnd();
            if (Audio524464.this.audioService != null && Audio524464.this.isCurrentPlaylistPlaying() && Audio524464.this.audioService.getState() == AudioService.State.Paused) {
                Audio524464.this.startBlinking();
            }
            if (Audio524464.this.playlist != null && Audio524464.this.audioService != null) {
                Playlist servicePlaylist = Audio524464.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio524464.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio524464.this.playlist = servicePlaylist;
                        Audio524464.this.audioService.startPosition = 0;
                        Audio524464.this.audioService.setAutoPlay(shouldAutoStart());
                        shouldAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio524464.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio524464.this.audioService.setPlaylist(Audio524464.this.playlist);
                    Audio524464.this.audioService.startPosition = 0;
                    Audio524464.this.audioService.setAutoPlay(shouldAutoStart());
                }
                shouldAutoStart();
                // autoPlayIndex takes precedence over autoPlay; both are cleared once a track is
                // started.
                if (Audio524464.this.autoPlayIndex >= 0) {
                    Audio524464.this.playTrack(Audio524464.this.autoPlayIndex);
                    Audio524464.this.autoPlayIndex = -1;
                    Audio524464.this.autoPlay = false;
                } else if (Audio524464.this.autoPlay) {
                    Audio524464.this.playTrack(0);
                    Audio524464.this.autoPlay = false;
                }
            }
            // The icons are refreshed even when no playlist was reconciled, since the modes are
            // read from preferences.
            Audio524464.this.updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio524464.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects audio_cache.dat as the service's
     * current file, merges in this screen's Audio524464_cache.dat, and starts CacheSyncTask on the
     * activity; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio524464.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio524464.this.cacheBound = true;
            Audio524464.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio524464.this.audioCacheService.loadAndMerge("Audio524464_cache.dat");
            Audio524464.this.cacheSyncTask = new CacheSyncTask();
            Audio524464.this.cacheSyncTask.activity = Audio524464.this;
            Audio524464.this.cacheSyncTask.execute();
            shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio524464.this.cacheBound = false;
            Audio524464.this.pendingLoad = null;
            shouldAutoStart();
        }
    };
    /**
     * Each tick shows or hides the current time view in turn, making the time blink while paused;
     * nothing happens while the view has not been looked up yet.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio524464.this.currentTimeView != null) {
                if (Audio524464.this.blinkVisible) {
                    Audio524464.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio524464.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio524464.this.blinkVisible = !Audio524464.this.blinkVisible;
            }
        }
    });
    /**
     * Posted on the seek bar once a second while the service is playing. It moves the bar and the
     * current time to the service position and posts itself again, stopping once the service is no
     * longer playing or the seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio524464.this.audioService != null) {
                if (Audio524464.this.seekBar != null) {
                    int audioPosition = Audio524464.this.audioService.getCurrentPosition();
                    if (audioPosition != -1) {
                        Audio524464.this.seekBar.setProgress(audioPosition);
                        Audio524464.this.setCurrentTime(TimeFormatter.format(audioPosition));
                    } else {
                        Audio524464.this.seekBar.setProgress(audioPosition);
                        Audio524464.this.setCurrentTime("0:00");
                    }
                    if (Audio524464.this.audioService.isPlaying()) {
                        Audio524464.this.seekBar.postDelayed(Audio524464.this.progressUpdater, 1000L);
                    }
                    return;
                }
                checkRefreshEnd();
            }
        }
    };

    /**
     * Expands the refresh action view when the menu item exists and clears the pending flag;
     * otherwise it records refreshPending so onCreateOptionsMenu can do it once the menu is built.
     */
    private void showRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    /**
     * Collapses the refresh action view if present; the pending flag is cleared in both cases.
     */
    private void hideRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, the bar
     * is enabled with the track duration as maximum, the title, times and progress are set, the
     * one-second updater starts if playing, and the seek listener is attached. Otherwise
     * everything resets to 0:00 and the no_track title, blinking stops and the rows redraw.
     * Without a seekbar view it does nothing.
     */
    private void bindPlaybackUi() {
        this.seekBar = findViewById(com.beldevik.myapp.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was not cached yet, no title is
                    // recorded, or the title reads no_track, so a message already shown survives a
                    // resync.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(com.beldevik.myapp.R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // A service with no track leaves the bar at 0 but keeps it enabled.
                    this.seekBar.setProgress(0);
                }
                // Seeks only for user drags while this playlist is the service's; the time label
                // follows the thumb for any user drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio524464.this.audioService != null) {
                            if (Audio524464.this.isCurrentPlaylistPlaying()) {
                                Audio524464.this.audioService.seekTo(progress);
                            }
                            Audio524464.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaying picks pause over play; setPlayPauseVisible also requires this playlist
                // to be the service's.
                setPlayPauseVisible(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.beldevik.myapp.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio524464_playlist.json with maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.beldevik.myapp.Audio524464.PlaylistManager.action.LOAD", null, this, Audio524464_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524464_playlist.json");
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * this.playlist is put into the manager's current-playlist slot before SAVE is sent, so it
     * must be set before calling; the manager gets only the file name in the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.beldevik.myapp.Audio524464.PlaylistManager.action.SAVE", null, this, Audio524464_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524464_playlist.json");
        Audio524464_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause when isPlaying is true and the service holds
     * this playlist, play otherwise. Example: while the service plays another playlist, play shows
     * even though isPlaying is true.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean visible = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = findViewById(com.beldevik.myapp.R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(com.beldevik.myapp.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the ringtone, notification or alarm request for one track once external storage may be
     * written. Without that permission the request is parked in the pending fields and finished
     * later by onRequestPermissionsResult.
     */
    private void checkPermissionAndSetRingtone(int ringtoneRequest, int itemIndex) {
        // pendingRequestCode holds the request kind (1 ringtone, 2 notification, 3 alarm) and
        // pendingItemIndex holds the playlist index. onRequestPermissionsResult and
        // onActivityResult read them back.
        this.pendingRequestCode = ringtoneRequest;
        this.pendingItemIndex = itemIndex;
        // Without the storage permission, a rationale dialog asks first when Android suggests one;
        // requestPermissions then uses the request kind as its request code, so the result
        // callback knows which sound to set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.beldevik.myapp.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524464.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio524464.this.pendingRequestCode);
                                return;
                            // Cancel, or any button other than OK, drops the pending request, as
                            // does dismissing the dialog.
                            default:
                                Audio524464.this.pendingRequestCode = -1;
                                Audio524464.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio524464.this.pendingRequestCode = -1;
                        Audio524464.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneRequest);
            return;
        }
        // Request kinds 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the only
        // types getRingtoneTypeLabel accepts; it throws for anything else.
        switch (ringtoneRequest) {
            case 1:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending values are cleared here only on the direct path; the permission paths leave
        // them for the callbacks.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * OK and Cancel both report to listener, which tells them apart by its which argument; back or
     * a touch outside reports to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the request kind from checkPermissionAndSetRingtone. The track index is
     * taken from pendingItemIndex, and both pending values are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, since a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than the three kinds go to the base class; the pending
                // values are cleared after every result.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult for 50 checks the grant again and continues through
     * checkPermissionAndSetRingtone.
     */
    private void requestWriteSettingsPermission(int ringtoneRequest, int itemIndex) {
        this.pendingRequestCode = ringtoneRequest;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(com.beldevik.myapp.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.beldevik.myapp"));
                        Audio524464.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio524464.this.pendingRequestCode = -1;
                        Audio524464.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio524464.this.pendingRequestCode = -1;
                Audio524464.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from Android M (API 23); on older versions no runtime grant
     * is needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from the fetch listeners with the result. It clears the pending fetch and then, on
     * the UI thread, replaces progress dialog 3 with info dialog 2, after filling the fields and
     * resetting the scroll to the top.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final PlaylistResult playlistResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio524464.this.removeDialog(3);
                    Audio524464.this.fillTrackInfo(audioItem, playlistResult);
                    Audio524464.this.trackInfoScrollY = 0;
                    Audio524464.this.showingTrackInfo = true;
                    Audio524464.this.showDialog(2);
                    Audio524464.this.isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml; true otherwise.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog built around a freshly inflated
     * audio_track_info view, and 3 is an indeterminate progress dialog while info loads. Both ways
     * of closing dialog 2 clear showingTrackInfo, so a later save does not record it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.beldevik.myapp.R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.beldevik.myapp.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio524464.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio524464.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(com.beldevik.myapp.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, and removeDialog
                // discards the instance so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio524464.this.pendingTask != null) {
                            Audio524464.this.pendingTask.cancel(true);
                            Audio524464.this.pendingTask = null;
                            Audio524464.this.pendingItem = null;
                            Audio524464.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before each showing. For 2 it fills the info views, showing artist, album, year, stream
     * and description each with its heading and divider only when non-empty. For 3 it starts the
     * fetch for pendingItem: stream metadata for live streams unless the URI is lastBadHtml, an
     * AssetFileDescriptor for assets, RemoteInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        textView.setText(this.trackTitle);
                    } else {
                        textView.setText(getString(com.beldevik.myapp.R.string.track_has_no_title));
                    }
                }
                View artistLabel = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_line);
                TextView artistView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_line);
                TextView albumView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_line);
                TextView yearView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_line);
                TextView shoutcastView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_line);
                TextView descriptionView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll is posted to the scroll view, so it runs after the new
                        // description text has been laid out.
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio524464.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackInfoItem = this.pendingItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewTrackUrl(trackInfoItem.uri)) {
                        this.pendingItem = trackInfoItem;
                        StreamMetadataTask.Listener taskListener = new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(PlaylistResult result) {
                                Audio524464.this.onTrackInfoLoaded(trackInfoItem, result);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(taskListener);
                        this.pendingTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    // A live stream whose URI is lastBadHtml gets no network fetch; the info
                    // dialog opens with empty metadata.
                    onTrackInfoLoaded(trackInfoItem, PlaylistResult.empty());
                    return;
                }
                this.pendingItem = trackInfoItem;
                StreamMetadataTask.Listener assetListener = new StreamMetadataTask.Listener() {
                    @Override
                    public final void onMetadataLoaded(PlaylistResult result) {
                        Audio524464.this.onTrackInfoLoaded(trackInfoItem, result);
                    }
                };
                // Assets sit under the playlist folder when one is set: folder "music" and file
                // "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
                if (trackInfoItem.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(assetListener);
                    this.pendingTask = task;
                    try {
                        String fileName = trackInfoItem.uri;
                        String folderPath = this.playlist.folder;
                        String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio524464.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(assetListener);
                this.pendingTask = task;
                task.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is just removed.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio524464.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant, the stored
     * request resumes only if both pending values are still set; without it they are cleared. The
     * resumed request may still ask for the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used both to offer the ringtone entry in the context menu and to refuse ringtones in
     * setAsRingtoneOrSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE (no phone
        // radio) returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that it is not a live stream and, for ringtones, that telephony exists; the
     * first failed check shows its toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.beldevik.myapp.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (TYPE_RINGTONE) needs telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.beldevik.myapp.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.beldevik.myapp.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.beldevik.myapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.beldevik.myapp.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Supplies the sound name used in the failure toasts of setAsRingtoneOrSound.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.beldevik.myapp.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.beldevik.myapp.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.beldevik.myapp.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by ", ", then the URI for web items; with no title, the URI alone. Non-empty text is
     * wrapped in the listening_to string, and empty text stays empty so callers fall back to the
     * app name. Example: title "Song", no artist, album "LP", year "1999", web URI u gives "Song
     * (LP, 1999) u".
     */
    private String describeNowPlaying(AudioItem item) {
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
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(com.beldevik.myapp.R.string.listening_to, text) : text;
    }

    /**
     * Handles the control buttons. Play gives the playlist to the service and plays its current
     * track. Previous and next go to the service when it holds this playlist; otherwise they only
     * move the local current index and redraw. Shuffle toggles and repeat cycles through its
     * modes, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.beldevik.myapp.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist index 0 is sent; otherwise whatever getCurrentIndex
                    // returns is sent as it is.
                    playIntent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.beldevik.myapp.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.beldevik.myapp.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.beldevik.myapp.R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.beldevik.myapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.beldevik.myapp.R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.beldevik.myapp.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.beldevik.myapp.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next click turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.beldevik.myapp.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.beldevik.myapp.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.beldevik.myapp.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // click during ONE_TRACK stores ALL_TRACKS and shows the repeating_all_songs
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.beldevik.myapp.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.beldevik.myapp.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.beldevik.myapp.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looks the label up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(com.beldevik.myapp.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(com.beldevik.myapp.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText changes even when the view is missing, so the next save and the checks against
     * no_track still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(com.beldevik.myapp.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Acts only once the time view has been looked up; it then forces the view visible, since the
     * blink may have stopped on its hidden phase.
     */
    void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Off states use secondaryColor and the shuffle drawable; SHUFFLE only changes the tint to
     * primaryColor and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = findViewById(com.beldevik.myapp.R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in secondaryColor, ONE_TRACK the
     * repeat-one drawable in primaryColor, ALL_TRACKS the plain drawable; there the second
     * setColorFilter replaces the first, so primaryColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = findViewById(com.beldevik.myapp.R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, com.beldevik.myapp.R.attr.colorPrimary));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * With a non-empty result, the title gets the metadata title after a blank line, and the
     * stream section lists online or offline status, current and unique listeners, peak, maximum
     * and bitrate, one per line; a serverStatus of 0 reads offline. Otherwise only the item title
     * is used and the stream section is empty. Artist, album and year are cleared in both cases,
     * and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        if (result != null && result != PlaylistResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getTitle().length() > 0) {
                this.trackTitle = item.title + newLine + newLine + result.getTitle();
            } else {
                this.trackTitle = item.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? com.beldevik.myapp.R.string.metadata_status_online
                            : com.beldevik.myapp.R.string.metadata_status_offline)).append(newLine)
                    .append(getString(com.beldevik.myapp.R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                    .append(getString(com.beldevik.myapp.R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(com.beldevik.myapp.R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(com.beldevik.myapp.R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Returns the bar to 0 and the current time to 0:00, looking up the bar if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(com.beldevik.myapp.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this.playlist but is the same list as
                // the loaded one, the loaded copy takes over the service's current track: first by
                // the service's own index, and when that is -1 or names another item than the one
                // playing, by searching the loaded list for the playing item, then for its URI.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded copy takes the service's playback state, so its rows reflect what the
                // service is doing.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean checkRefreshStart() {
        return true;
    }

    private static boolean checkRefreshEnd() {
        return false;
    }

    private static boolean checkNowPlayingText() {
        return true;
    }

    private static boolean shouldAutoStart() {
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldevik.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldevik.myapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both install the manager's current
     * playlist with the stored modes, hand it to the service, redraw the list and update the
     * icons; LOADED also saves the file again and resyncs the controls, EXPANDED hides the refresh
     * progress. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced: true when a service
                // is connected and holds no playlist or the same list as the old one.
                boolean updateService = true;
                if (Audio524464.this.audioService == null || Audio524464.this.audioService.getPlaylist() != null && !Audio524464.this.audioService.getPlaylist().isSamePlaylist(Audio524464.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio524464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio524464.this.getShuffleMode();
                Playlist loadedPlaylist = Audio524464_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list and the service
                // untouched.
                if (loadedPlaylist != null) {
                    Audio524464.this.playlist = loadedPlaylist;
                    Audio524464.this.playlist.repeatMode = repeatMode;
                    Audio524464.this.playlist.shuffleMode = shuffleMode;
                    Audio524464.this.syncServicePlaylist(Audio524464.this.playlist);
                    Audio524464.this.refreshPlaylistView();
                    Audio524464.this.updateModeIcons();
                    Audio524464.this.savePlaylistFile();
                    if (updateService) {
                        Audio524464.this.audioService.setPlaylist(Audio524464.this.playlist);
                        Audio524464.this.audioService.startPosition = 0;
                    }
                    checkRefreshStart();
                    Audio524464.this.bindPlaybackUi();
                    checkRefreshEnd();
                    if (Audio524464.this.audioService != null && Audio524464.this.isCurrentPlaylistPlaying() && Audio524464.this.audioService.getState() == AudioService.State.Paused) {
                        Audio524464.this.startBlinking();
                    }
                    shouldAutoStart();
                }
                return;
            }
            if ("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio524464.this.expandPlaylist();
                return;
            }
            if ("com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio524464.this.audioService == null || Audio524464.this.audioService.getPlaylist() != null && !Audio524464.this.audioService.getPlaylist().isSamePlaylist(Audio524464.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio524464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio524464.this.getShuffleMode();
                Playlist loadedPlaylist = Audio524464_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio524464.this.playlist = loadedPlaylist;
                    Audio524464.this.playlist.repeatMode = repeatMode;
                    Audio524464.this.playlist.shuffleMode = shuffleMode;
                    Audio524464.this.syncServicePlaylist(Audio524464.this.playlist);
                    Audio524464.this.refreshPlaylistView();
                    Audio524464.this.updateModeIcons();
                    if (updateService) {
                        Audio524464.this.audioService.setPlaylist(Audio524464.this.playlist);
                        Audio524464.this.audioService.startPosition = 0;
                    }
                    shouldAutoStart();
                }
                Audio524464.this.hideRefreshIcon();
                return;
            }
            // SAVED needs nothing here; ERROR carries the failed operation in the STATUS extra,
            // and only ERROR_EXPANDING hides the refresh progress. Enum.valueOf throws for a
            // status that is not a PlaylistStatus name.
            if (!"com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beldevik.myapp.Audio524464.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio524464.this.hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoStart();
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service holds this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio524464.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.beldevik.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldevik.myapp.extra.STATE");
                intent.getIntExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a State name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing already shows pause and resets the position to 0:00 before sound
                    // starts.
                    case Preparing:
                        if (Audio524464.this.audioService != null) {
                            Audio524464.this.setTrackTitle(Audio524464.this.audioService.getNowPlayingText());
                        }
                        Audio524464.this.setPlayPauseVisible(true);
                        Audio524464.this.stopBlinking();
                        if (Audio524464.this.seekBar != null) {
                            Audio524464.this.seekBar.setProgress(0);
                        }
                        Audio524464.this.setCurrentTime("0:00");
                        break;
                    // Stopped shows play and clears the title to empty unless it reads no_track.
                    case Stopped:
                        Audio524464.this.resetSeekBar();
                        Audio524464.this.setPlayPauseVisible(false);
                        Audio524464.this.stopBlinking();
                        if (Audio524464.this.statusText != null && !Audio524464.this.statusText.equals(Audio524464.this.getString(com.beldevik.myapp.R.string.no_track))) {
                            Audio524464.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        checkRefreshStart();
                        Audio524464.this.bindPlaybackUi();
                        Audio524464.this.setPlayPauseVisible(true);
                        Audio524464.this.stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        Audio524464.this.setPlayPauseVisible(false);
                        Audio524464.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = Audio524464.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.beldevik.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (Audio524464.this.seekBar != null) {
                    int position = intent.getIntExtra("com.beldevik.myapp.extra.SEEK_POSITION", 0);
                    Audio524464.this.seekBar.setProgress(position);
                    Audio524464.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                checkRefreshEnd();
                return;
            }
            if ("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                checkNowPlayingText();
                String text = intent.getStringExtra("com.beldevik.myapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped, any other
                // text is blanked unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = Audio524464.this.getString(com.beldevik.myapp.R.string.no_track);
                } else if (Audio524464.this.audioService != null && Audio524464.this.audioService.getState() == AudioService.State.Stopped && Audio524464.this.statusText != null && !Audio524464.this.statusText.equals(Audio524464.this.getString(com.beldevik.myapp.R.string.no_track))) {
                    text = "";
                }
                Audio524464.this.setTrackTitle(text);
                return;
            }
            // Only ERROR changes the screen here, by putting its message in the title; a missing
            // message leaves the title alone.
            if (!"com.beldevik.myapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beldevik.myapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.beldevik.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio524464.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's record of each playlist item in line with the files on disk and
     * with the player's state, off the main thread, then redraws the list if any entry changed.
     * The activity field must be set before execute, and doInBackground reads the activity's
     * fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524464 activity;

        /**
         * Runs on the main thread; the list is redrawn only for a run that was not cancelled and
         * changed an entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled() && anyChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean anyChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next one.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = this.activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // For each cache entry: a cached flag is dropped when caching is off
                            // or the file is gone, and a DOWNLOADED entry becomes cached if
                            // caching is on and its file exists, or returns to NONE otherwise.
                            if (this.activity.audioCacheService.isInCache(itemPath)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(itemPath, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(itemPath, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries are enqueued again when auto download is on, for
                                // remote items that are not live streams; PLAYING or STREAMING
                                // entries that are not the service's current item become STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylistPlaying || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the item is
                            // skipped.
                            if (isCurrentPlaylistPlaying && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.PAUSED);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the cached flag and DOWNLOADED entries are
                    // reconciled; play states stay as they are.
                    int listSize = this.activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (this.activity.audioCacheService.isInCache(itemPath)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(itemPath, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(itemPath, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
            // unboxes it again.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Pushes the track info fields into the views of the track info dialog (dialog 2). */
    void refreshTrackInfo() {
        // TrackInfoViews.fill receives the view and the six fields in its own parameter order,
        // artist before album.
        TrackInfoViews.fill(this.trackInfoView, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackShoutcast, this.trackDescription);
    }
}
