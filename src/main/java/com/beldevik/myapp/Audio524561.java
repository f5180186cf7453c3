/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, while an AudioCacheService, once connected, keeps track
 * of downloaded copies. Requests go out as service intents (play, pause, stop, next, previous,
 * download, set ringtone, playlist load, expand and save). Results come back as local broadcasts
 * that three receivers turn into updates of the seek bar, time labels, title and play/pause
 * buttons. The activity and the service each hold a Playlist, and isPlayingThisPlaylist decides
 * whether the service's state belongs to this screen; service callbacks, PlaylistManager
 * broadcasts and user actions all swap or re-sync that shared playlist. Binding and receiver
 * registration happen in onStart and are undone in onStop, so anything that depends on the
 * receivers only works between those two calls.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so the PlaylistAdapter created in refreshPlaylistView is handed this
 * activity for all three roles.
 */
public class Audio524561 extends AndromoActivity
                         implements
                            View.OnClickListener,
                            PlaylistAdapter.ItemClickListener,
                            PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameUtils.getAppNameResId only while it
     * still holds -1, so a value assigned before onCreate is kept.
     */
    int appNameResId = -1;                          // passed to AppNameUtils.getAppName for the share text

    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource, so the list is edited in resources
     * rather than in this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reuses the same string resource that onCreate passes to setToolbarTitle, so the analytics
     * title and the visible title always match.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body never calls super, so whatever the superclass does when the user leaves is
     * not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this to install the layout; audio_main must contain R.id.recycler,
     * because onCreate uses the recycler without a null check, while the other views it looks up
     * may be missing.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop, so broadcasts are seen only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds, the field may still hold the old reference; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * onServiceDisconnected for the cache connection resets cacheServiceBound and
     * cacheServiceHandle but leaves audioCacheService as it was; callers only test
     * audioCacheService for null.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field doubles as a registration flag: onStart registers only while it is null,
     * and onStop unregisters it and sets it back to null, so a second onStart cannot register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop; a running task checks isCancelled between tracks and skips
     * its list redraw once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources must be expanded by Audio524561_PlaylistManager; it decides
     * between loading or expanding a saved playlist and building the fixed one from resource
     * arrays, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected or refreshPlaylistView consumes it and resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs only for configuration-change
     * recreation, and set false in onPause.
     */
    private boolean activityPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the Refresh action stays in the options menu; onCreate sets it only for
     * expandable playlists, and it survives recreation through the saved Bundle.
     */
    private boolean needRefreshAction;

    //Track info
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be up; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * re-applied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for each
     * new item.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. onPrepareDialog hides any section whose string is null or
     * empty, and showTrackInfo always sets artist, album and year to empty, so those sections only
     * show values restored from a saved Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a load is in progress, which onCreate
     * treats as restored track info; showTrackInfo, a failed asset open, the progress dialog's
     * cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background loader for the info dialog, kept so the progress dialog's cancel and onDestroy
     * can cancel it. onPrepareDialog stores MetadataLoadTask, AssetInfoTask or StreamInfoTask
     * instances here and casts back to the concrete type to call execute.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isTrackInfoChanged compares a live stream's uri against this value, and an equal uri skips
     * the metadata fetch. It is saved and restored under its own Bundle key and marked volatile
     * for reads from other threads.
     */
    volatile String lastBadHtml;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog API: showDialog builds each dialog once through onCreateDialog
     * and refills it through onPrepareDialog on every show; removeDialog forces a rebuild.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * Each value is the group id of a context-menu entry, while the item id carries the list
     * position, so onContextItemSelected switches on the group. populateContextMenu here adds only
     * the info, ringtone, notification, alarm and share groups; the 11 to 19 groups are handled
     * when they appear in a selection.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    private static final int SHOW_TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_TO_CACHE = 12;
    private static final int CANCEL_CACHE_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int RESUME_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_POSITION = 18;
    private static final int REMOVE_FROM_CACHE = 19;

    // permission requests
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * Used as the requestCode for requestPermissions and stored in pendingPermissionType, so
     * onRequestPermissionsResult can map the result back to the RingtoneManager type to set.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Hold the ringtone type and track across the asynchronous permission prompt or the system
     * settings screen; -1 means nothing is pending, and each completion, refusal or cancel path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Request code for the write-settings screen; onActivityResult ignores the result code for it
     * and asks canWriteSettings again instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The activity's playlist. After onServiceConnected adopts the service's matching list, this
     * and the service refer to the same object, so changes made here reach the service's copy
     * directly.
     */
    private Playlist playlist;
    private CacheServiceConnection cacheServiceHandle;
    /**
     * Replaced from PodcastPreferences on every onStart, so the stored player type is reread each
     * time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * seekBar and trackTitleView are cleared in onStop and looked up again later; the other view
     * fields stay cached for the activity's lifetime.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Defaults kept until applyToolbarColors runs. normalColor tints the transport controls and
     * labels, and also the shuffle and repeat icons when their mode is active; accentColor tints
     * those icons when the mode is off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and its comparison with the no_track string decides whether a title may be
     * replaced or cleared.
     */
    String statusText;

    /**
     * playlistServiceBound is set by the connection callback, while serviceBindPending is set as
     * soon as bindService is called, so onStart will not issue a second bind while the first is
     * still connecting; onStop clears both when bound or binding.
     */
    private boolean playlistServiceBound = false;
    private boolean serviceBindPending = false;

    /**
     * All start true and none is changed in this class; they gate each context-menu entry and
     * decide whether Share is pinned in the options menu or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on every blink tick, and the value read on a tick decides the visibility applied, so
     * the current-time label alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Constructed with the activity on the main thread, so Runnables posted from loader callbacks
     * in showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It waits until both the
     * playlist and the service exist; then onServiceConnected or refreshPlaylistView plays it, or
     * drops it, and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Runs once the bindService call from onStart or playTrack completes; it reconciles the
     * activity's playlist with the service's and fires any autoplay deferred from onCreate.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder is this app's LocalBinder; a binder of any other type
            // would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playlistServiceBound = true;
            // The UI is refreshed before the reconciliation below, so isPlayingThisPlaylist
            // compares the service's list with whatever playlist the activity held at that moment.
            updatePlaybackUi();

            // If we're paused, display a blinking indication on the timeline
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Reconciliation rule: a non-empty service list that isSame as ours replaces ours, so
            // both share one object; a null or empty service list is given ours. A non-empty,
            // different service list is left untouched, so the service keeps its own tracks.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Service playlist is non-empty. If it matches ours, use the service version.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Resets the service's start position and turns its autoplay off, so only
                        // an explicit playTrack below starts playback on the adopted list.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Force reset of view adapter to the service list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Pointing the adapter at the service's instance means the list rows and
                        // the service read the same playlist object.
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Service list is empty -- set it to our list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle a pending autoplay request
                if (pendingAutoPlayTrack >= 0) {
                    // An explicit track index takes priority over the generic autoplay request;
                    // both are cleared afterwards so a later reconnect does not replay them.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure we reflect playlist at startup!
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from the stored preferences through getShuffleMode and
            // getRepeatMode, which return the stored value whenever the preference file is
            // available, regardless of the service's modes.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset here; audioService keeps its last reference until
            // onDestroy.
            playlistServiceBound = false;
        }
    };

    /**
     * Connection callback for AudioCacheService; while audioCacheService is set, the download,
     * cancel, reset-position and remove actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Like the playback connection, this cast assumes a LocalBinder and throws
            // ClassCastException for any other binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Set current file for the service, then merge in the entries saved under the class name prefix
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio524561_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio524561.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    // For our blinking paused indication
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until currentTimeView has been cached by setCurrentTimeText; each
            // tick shows the view when the flag is set, hides it otherwise, and then flips the
            // flag.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /* Update the track position every second. The runnable posts itself again while playing.
    */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posted on the UI thread through seekBar.postDelayed. The chain ends silently when
            // audioService or seekBar is null, so onStop clearing seekBar stops it at the next
            // tick.
            if (audioService != null)
            {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the bar is still
                    // given -1, which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Re-schedule timer if we're still running
                    if (audioService.isPlaying()) {
                        // Rescheduling only while playing means a pause or stop ends the loop
                        // after one more tick; updatePlaybackUi starts a new chain when playback
                        // resumes.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls, restores saved dialog and menu state, then chooses how the playlist is
     * obtained: by asking the PlaylistManager to load or expand it, or by building it from
     * resource arrays. Service binding is left to onStart, so any autoplay request read here waits
     * for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524561_activity_title);

        // Set the layout for music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The stub is inflated once with NO_ID as the inflated id, so the inflated layout keeps
        // its own root id, which onToolbarSwatchReady later finds as R.id.music_controls; if the
        // stub is missing, the null check skips inflation.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; each lookup only fills a field that is still empty.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two mode indicators all route to onClick, which dispatches by
        // view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Set up the RecyclerView and LayoutManager
        recyclerView = findViewById(R.id.recycler);
        // The adapter is attached later, by refreshPlaylistView, once a playlist exists; fixed
        // size tells RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        // True when the saved state had the info dialog open or a load in flight; it picks the age
        // limit passed to loadPlaylist below.
        boolean restoredTrackInfo;

        if (savedInstanceState != null) {
            // Set track info
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html and GettingTrackInfo, or the values silently come back null
            // or false.
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Passing the saved text through setTrackTitle caches the title view and shows the
            // last title before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // getIntExtra leaves -1 when the extra is absent, which every later autoplay check treats
        // as no request; the fromNotification read discards its result.
        if (startIntent != null) {
            // See if we're supposed to start playing immediately
            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false in onCreate, so at startup only a non-negative
        // AutoPlayTrack extra leads to playback at connection.
        autoPlayPending = false;

        // And see what kind, if any, of expansion we're supposed to do
        if (!Audio524561_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the PlaylistManager is not busy, expandability is computed from the track types
            // and files arrays; when it is busy, a broadcast will deliver the playlist, so nothing
            // is rebuilt in the else branch below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524561_track_types, R.array.Audio524561_track_files);

            if (playlistExpandable) {
                // Expandable playlists keep the Refresh action so the user can ask for a new
                // expansion.
                needRefreshAction = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    // Accept a saved playlist up to a day old
                    maxAgeMillis = 86400000L;
                } else {
                    // If we're showing track info, just use any available playlist
                    maxAgeMillis = 0L;
                }
                // loadPlaylist only sends an intent; the answer arrives as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, whose handler starts expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the builtin playlist and set it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The asset path and ownerClassName here must agree with expandPlaylist, which
                // builds an equivalent track-less playlist under the same path.
                builder.id = "Audio524561/playlist_964923_647135_524561";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio524561_track_files, R.array.Audio524561_track_titles, R.array.Audio524561_track_descriptions, R.array.Audio524561_track_types);
                // Shuffle and repeat come from the stored preferences, not from the service, so
                // the built-in list starts in the user's last chosen modes.
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();

                // The service is not bound yet, so refreshPlaylistView below only installs the
                // adapter; its autoplay branch needs audioService and is skipped, which leaves the
                // pending track for onServiceConnected.
                playlist = tracksBuilder.build();

                // If there's a pending autoplay, it will get sent after the service comes up
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio524561_track_types, R.array.Audio524561_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the animation once the
            // Refresh item is found.
            if (Audio524561_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display and stored in lastRotation; nothing else
        // in this class reads it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the text color from the toolbar theme instead of using
        // a supplied color.
        applyToolbarColors(-1);
    }

    /**
     * Computes normalColor from the given color or the toolbar theme, derives accentColor from the
     * theme's secondary color, then tints every control. With -1 and no toolbar_theme attribute,
     * normalColor keeps its earlier value.
     */
    private void applyToolbarColors(int selectedColorCode)
    {
        // Determine the color being used, based on the toolbar theme
        if (selectedColorCode == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, themeRes));
            }
        }
        else {
            normalColor = selectedColorCode;
        }

        // accentColor starts equal to normalColor, so it stays equal when the theme lookup below
        // finds nothing.
        accentColor = normalColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyles(this, themeRes), normalColor);
        }

        // Views are looked up on each call rather than cached, so the tints apply to whatever
        // controls are currently inflated; missing views are skipped.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(normalColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get accentColor here, but updateShuffleIndicator and
        // updateRepeatIndicator reapply normalColor whenever their mode is active, so the later
        // call wins.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Called by the base class with a swatch color; -1 means none, so the controls' background is
     * left as it is. A bodyTextColor of -1 likewise makes applyToolbarColors fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;

            // The background goes to the inflated music controls, found by the id the inflated
            // layout kept because of NO_ID in onCreate.
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    /**
     * Lowercasing the fixed word and appending the suffix always yields audio_event.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Binds the playback service and registers the three local receivers, each guarded so a
     * repeated call does nothing twice, then redraws the controls. On a first start audioService
     * is still null because binding is asynchronous, so the idle state shows until
     * onServiceConnected calls updatePlaybackUi again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure we've got a service handle -- we use this to track the position
        if (playlistServiceBound == false && serviceBindPending == false) {
            // serviceBindPending blocks a second bind while the first connection is still on its
            // way; BIND_AUTO_CREATE creates the service if it is not running.
            serviceBindPending = true;

            Intent bindIntent = new Intent("com.beldevik.myapp.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent, the play-button intent and the
            // download-and-play intent alike.
            bindIntent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver branches on all five actions; TRACK_CHANGED has an empty branch.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldevik.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldevik.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldevik.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These actions carry the same Audio524561 PlaylistManager prefix as the LOAD, SAVE and
        // EXPAND intents sent by loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update our play/pause indications
        updatePlaybackUi();
    }

    /**
     * Runs before onStart when returning from the stopped state; the receivers were unregistered
     * while stopped, so an expansion or save that finished meanwhile is picked up here from the
     * manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if our expandable playlist has pending refreshes
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio524561_PlaylistManager.getStatus(this);
            // EXPANDED sends a fresh expansion request rather than reading the result, and SAVED
            // reloads the file with a 1000*60*60*24 = 86,400,000 ms age limit, the same limit
            // onCreate uses on a fresh start.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Saves the list position, playlist state and current track each time the activity loses the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Store our position
        savePlaybackState();

        activityPaused = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
     * the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save our playlist so it can be reloaded when we restart
        if (playlistExpandable && !Audio524561_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, because expansion here is always
            // requested with SAVE_AFTER_EXPANDING and writes the same playlist file.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioService itself is not cleared here; only onDestroy sets it to null.
        if (playlistServiceBound || serviceBindPending) {
            unbindService(playlistServiceConnection);
            playlistServiceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear tracked views so they repopulate
        trackTitleView = null;
        // Nulling these makes setTrackTitle and updatePlaybackUi look the views up again after a
        // restart, and a null seekBar also ends the progressUpdater chain at its next tick.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an in-flight info load and forgets the pending item before the service reference is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        // Stop the info task
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called only when the activity is recreated for a configuration change; the superclass's
     * retained object is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;      // don't release the audio since we're just rotating

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back. The info dialog's scroll offset is sampled from the
     * live view and written only while the dialog is shown, otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a load is pending; its presence on restore makes
        // onCreate treat track info as active and pick the unlimited age for loading.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoration is done in onCreate; this override only forwards to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio524561_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it to Audio524561_playlist.json, then requests the refresh spinner. The outcome returns as
     * PLAYLIST_EXPANDED or ERROR; PLAYLIST_EXPANDED always stops the spinner, and ERROR stops it
     * for ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        // Create an intent...
        Intent intent = new Intent("com.beldevik.myapp.Audio524561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524561_PlaylistManager.class);

        // A playlist with asset path, modes and owner but no tracks is stored with setLastPlaylist
        // before startService, so it is already in place when the service handles the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio524561/playlist_964923_647135_524561";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio524561_PlaylistManager.setLastPlaylist(builder.build());

        // The manager receives resource ids, not arrays, so it reads the same four arrays that the
        // built-in path in onCreate passes to addTracks.
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524561_track_files);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524561_track_titles);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524561_track_descriptions);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524561_track_types);
        // The file name must match loadPlaylist and savePlaylist, so a saved expansion can be
        // loaded on a later start.
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524561_playlist.json");
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // ... and start it
        startService(intent);

        // And show the animation
        startRefreshAnimation();
    }

    // Assumes the playlist is already set up and just needs to be shown
    void refreshPlaylistView() {
        // Installs or updates the adapter, restores the saved scroll position, and fires any
        // pending autoplay when the service is connected; without audioService the autoplay state
        // is left for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // Set up adapter for the RecyclerView
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls swap the playlist into the existing adapter so its listeners stay
            // attached.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524561));
        }
        else {
            // Our playlist has changed
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // listIndex was written by savePlaybackState from the first fully visible row, and reads
        // as 0 when nothing was saved.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay interrupts the service only when it is stopped, or paused on a different
        // playlist; for example, with the service paused on this same list and AutoPlayTrack 3,
        // nothing starts and pendingAutoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // set it up to play the first track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Adapter callback for a row tap; negative positions are ignored before playTrack touches the
     * playlist.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, then, if the adapter has an item there
     * and the service is known, hands the whole playlist to the service and sends a play intent
     * carrying the index. With audioService null nothing is sent, though the current index has
     * already moved.
     */
    private void playTrack(int trackIndex) {

        // Set the index to play
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Check for a null track -- if so, do nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item lookup decides whether the index names a real track; a null item ends
        // the request. recyclerView is set in onCreate and never cleared, so the call below it is
        // always reachable after onCreate.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // Set the playlist into the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The action string comes from the service itself through getActionPlay, so this
                // intent uses whatever play action AudioService defines.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes the next updatePlaybackUi treat the title
                // as unset and show the service's now-playing text.
                trackTitleView = null;

                // Bind to the service if we're not bound yet
                if (playlistServiceBound == false) {
                    // When not yet bound, the play intent itself is used to bind;
                    // serviceBindPending keeps onStart from binding again meanwhile.
                    serviceBindPending = true;
                    bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }

    }

    /**
     * A named preferences file, separate from the activity preferences that hold the list
     * position; it keeps the shuffle and repeat choices.
     */
    private static final String APP_PREFS_NAME = "com.beldevik.myapp.AudioActivity";
    private SharedPreferences getPrefs() {
        // Restore audio preferences
        return getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, stores it,
     * and shows the optional message. The stored value is what getRepeatMode returns afterwards,
     * so the preference drives the menu checks and the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatMode turns back with valueOf; renaming a
                // RepeatMode constant would make valueOf throw IllegalArgumentException for values
                // already stored.
                editor.putString(REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * shuffle is turned on. The service list is reshuffled only when its order differs from ours,
     * so a shared object or an already matching order is shuffled just once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (samePlaylist == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        // Store the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name; getShuffleMode parses it back with
                // valueOf.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode with OFF as the default. getString returns that default when the key
     * is missing, so repeatMode is non-null whenever the preferences object exists and the
     * playlist and service fallbacks run only without one. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same shape as getRepeatMode with SEQUENTIAL as the default: an empty preference file yields
     * SEQUENTIAL, and a stored SHUFFLE yields SHUFFLE whatever mode the service's playlist holds.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Restore audio preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the playlist state and the current index into the
     * activity preferences; refreshPlaylistView reads listIndex back. Does nothing before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; it is stored as 0 so
            // a restore scrolls to the top.
            if (listPosition == -1) {
                listPosition = 0;
            }

            // Store the list position and current track in the activity preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options, pins Share as an action or removes it, and keeps Refresh only when
     * needRefreshAction is set. Finding refreshMenuItem here is what lets a spinner request
     * deferred through startProgressWhenReady finally start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make sure Share is visible
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the submenu entry matching the stored modes; any
     * mode other than SHUFFLE maps to off. For example, a stored ONE_TRACK checks
     * repeat_mode_single, and a mode with no matching case leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the default states before we go
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int currentSelection = R.id.shuffle_mode_off;
                switch (getShuffleMode()) {
                    case SHUFFLE: {
                        currentSelection = R.id.shuffle_mode_on;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem selectionItem = subMenu.findItem(currentSelection);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int currentSelection = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        currentSelection = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        currentSelection = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem selectionItem = subMenu.findItem(currentSelection);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions and passes anything not handled to the superclass. The shuffle
     * entries leave handled false, so after changing the mode the item is still passed to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // Refresh the playlist, and start the animation.
                savePlaybackState();

                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // when PLAYLIST_EXPANDED delivers the rebuilt list.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // goto_current_track always shows the no-current-track message and never moves the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }


            // Repeat entries count as handled only when a playlist exists; otherwise handled stays
            // false and the superclass sees the click.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Stop goes through the service's stop action; the controls change when the resulting
            // STATE_CHANGED broadcast arrives.
            case R.id.stop: {
                if (audioService != null) {
                    // Ask it to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text plus the item's web uri when
            // the service has a current track, otherwise from the activity playlist's current
            // item, otherwise from the app-name default. Example: now-playing text Song and a web
            // uri u give the listening_to text for Song, a space, then u.
            case R.id.share: {
                handled = true;

                String shareText = "";

                // If we're playing, share the current title
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so it is never shared as a listening
                    // message.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps a non-empty result in the listening_to
                    // string, so this branch's text needs no further formatting.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // If empty, share a default message
                if (shareText.length() == 0) {
                    // Fallback used when neither branch produced any text.
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }

                // ACTION_SEND with text/plain is started directly without a chooser; if no app
                // accepts it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Start it
                startActivity(intent);
                break;
            }
        }

        // If the menu event wasn't handled, pass it up
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * True only when both references exist and the service's list isSame as the activity's; the
     * receivers and controls that reflect service state all go through this check.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action as the group id and the
     * row index as the item id, which onContextItemSelected reads back; a missing playlist or an
     * invalid index leaves the menu empty, and a null item still gets the sound and share entries
     * under a generic header but no info entry.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(SHOW_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony as reported by isPhoneEnabled, because
                // setAsRingtone refuses ringtones on devices without a phone.
                if (ringtoneMenuEnabled && isPhoneEnabled() ) {
                    menu.add(SET_AS_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(SET_AS_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(SET_AS_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(SHARE_TRACK, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position
        int selectedIndex = menuItem.getItemId();
        // Item id -1 carries no row index, so such items go straight to the superclass.
        if ( selectedIndex == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        // Dispatches by group id; unknown groups fall through to the superclass, and every handled
        // group returns true even when its action was skipped.
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null) {
                        // The info request only records the item and opens the progress dialog;
                        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO then picks and starts the
                        // loader.
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case SET_AS_RINGTONE:
            case SET_AS_NOTIFICATION_SOUND:
            // Each sound type first needs WRITE_SETTINGS when canWriteSettings is false; after the
            // settings screen returns, onActivityResult continues with the external-storage
            // permission step and then setAsRingtone.
            case SET_AS_ALARM_SOUND: {

                // If we have permission to change the system settings
                if (groupId == SET_AS_RINGTONE) {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(PERMISSION_RINGTONE, selectedIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(PERMISSION_RINGTONE, selectedIndex);
                        }
                    }
                } else if (groupId == SET_AS_NOTIFICATION_SOUND) {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(PERMISSION_NOTIFICATION, selectedIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(PERMISSION_NOTIFICATION, selectedIndex);
                        }
                    }
                } else {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(PERMISSION_ALARM, selectedIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(PERMISSION_ALARM, selectedIndex);
                        }
                    }
                }
                break;
            }
            case SHARE_TRACK: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);

                        if (item != null) {
                            // Row sharing uses that row's own item, unlike the options-menu Share,
                            // which prefers the service's current track.
                            String shareText = getNowPlayingText(item);

                            // If empty, share a default message
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a PendingIntent telling AudioService to play this index from this playlist,
            // then sends it with a download request as the autoplay intent. Local items and live
            // streams are skipped.
            case DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeSource;
                        // with flags 0 the system would otherwise return an existing PendingIntent
                        // for an intent with the same action and component, keeping its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        String title = item.title;

                        // Create play intent
                        Intent intent = new Intent("com.beldevik.myapp.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio524561_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.beldevik.myapp.extra.TITLE", title);
                        }

                        // Also provide an intent for loading the playlist
                        Intent loadIntent = Audio524561_PlaylistManager.createLoadIntent(this, "Audio524561_playlist.json");
                        // A pending load intent for the saved playlist file travels with the play
                        // intent, together with the playlist id and the manager's action prefix.
                        intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playbackIntent != null) {
                            // Download to the cache, then play
                            if (audioCacheService != null) {
                                // With a connected cache service the request is a direct call;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set, which also starts the cache service if it is not
                                // running.
                                audioCacheService.startDownload(item.uri, false, true, playbackIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a plain download without playback; the intent fallback sends AUTOPLAY false.
            case DOWNLOAD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldevik.myapp.extra.FROM_URI", item.uri);
                            intent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the connected cache service; without it the selection does nothing.
            case CANCEL_CACHE_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play and resume both go through playTrack, which resets the service's start position
            // to 0 before sending the play intent.
            case PLAY_TRACK:
            case RESUME_TRACK: {
                playTrack(selectedIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_TRACK: {
                // Pause and stop act only on the row the service is currently on within this same
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case STOP_TRACK: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the service's current track the player seeks to 0 and the cached position is
            // cleared; for any other row only the cached position is cleared, which needs the
            // cache service. The adapter is redrawn only when something was reset.
            case RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        // Clear the cached position too
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        // Notify the Adapter to force a redraw
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes directly through the cache service when connected, otherwise by a
            // DELETE intent carrying the item's uri.
            case REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.beldevik.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldevik.myapp.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Second step of setting a sound. With external-storage write permission already granted it
     * calls setAsRingtone at once; otherwise it requests the permission, showing a rationale
     * dialog first when Android advises one, and onRequestPermissionsResult finishes the job using
     * the pending fields stored here.
     */
    private void requestPermissionThenSetRingtone(int ringtoneType, int selectedIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedIndex;

        // Request permission if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is pendingPermissionType, which equals
                                        // the ringtoneType passed in, so
                                        // onRequestPermissionsResult can map it back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio524561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Declining or dismissing clears the pending request, so a
                                    // later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // Maps the permission code to a RingtoneManager type: PERMISSION_RINGTONE to
            // TYPE_RINGTONE, PERMISSION_NOTIFICATION to TYPE_NOTIFICATION, PERMISSION_ALARM to
            // TYPE_ALARM; any other code sets nothing.
            switch (ringtoneType) {
                case PERMISSION_RINGTONE: {
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION: {
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM: {
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Uses the pendingPermissionTrack stored before the request; an empty grantResults, which
     * Android delivers when the request is interrupted, counts as denied. Both pending fields are
     * reset afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step when WRITE_SETTINGS is missing: explains the need, then opens the system screen
     * for this package. The pending fields survive the trip, and onActivityResult continues with
     * requestPermissionThenSetRingtone if the user turned the permission on.
     */
    private void requestWriteSettingsThenSetRingtone(int ringtoneType, int selectedIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.beldevik.myapp"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * On API 23 and later the answer comes from Settings.System.canWrite, which reflects the
     * switch the user sets on the write-settings screen.
     */
    private boolean canWriteSettings() {
        // Settings permission not needed on API level < 23
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
               ? Settings.System.canWrite(this)
               : true;
    }

    /**
     * Completion step for every info loader: clears the loader state at once, then on the UI
     * thread removes the progress dialog, fills the trackInfo fields and shows the info dialog. A
     * non-empty result adds the source's title and a listener summary; otherwise only the item's
     * title and description appear.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        // Remove the progress dialog and show the track info
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // We only have metadata values to show if the attempt was successful
                    if (result != null && result != PlaylistResult.empty()) {
                        // The check above uses != against PlaylistResult.empty(), a reference
                        // comparison, so any other result object, even one without data, goes down
                        // this branch.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            // Example: item title Station and result title Song give Station, two
                            // line separators, then Song; an empty result title leaves just
                            // Station.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The summary starts with online or offline depending on whether
                        // serverStatus is nonzero, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh item starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as changed, and a null uri never does.
     */
    private boolean isTrackInfoChanged(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Android creates each managed dialog once and calls onPrepareDialog before every show, so the
     * texts are filled there and only the structure is built here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait acts only while a loader is running: it cancels the task,
                // forgets the pending item and removes the dialog so the next showDialog builds a
                // fresh one.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog this fills each section or hides it; for the progress dialog it starts
     * the loader suited to the pending item, so showing the progress dialog is what triggers the
     * load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // If it's the track dialog, then fill in the values
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
                // before calling showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title, if any
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show the sections that have text, hide the others
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section has a heading, a divider line and a text view; all three are
                    // shown together when the text is non-empty and set to GONE otherwise, so
                    // empty sections take no space.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textPart = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textPart != null) {
                            textPart.setText(trackInfoArtist);
                            textPart.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textPart != null) {
                            textPart.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textPart = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textPart != null) {
                            textPart.setText(trackInfoAlbum);
                            textPart.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textPart != null) {
                            textPart.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textPart = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textPart != null) {
                            textPart.setText(trackInfoYear);
                            textPart.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textPart != null) {
                            textPart.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textPart = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textPart != null) {
                            textPart.setText(trackInfoShoutcast);
                            textPart.setVisibility(View.VISIBLE);
                        }

                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textPart != null) {
                            textPart.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textPart = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textPart != null) {
                            textPart.setText(trackInfoDescription);
                            textPart.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would have no content height to move into.
                            if (scrollView != null) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textPart != null) {
                            textPart.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams use MetadataLoadTask unless isTrackInfoChanged reports the uri
                // equal to lastBadHtml; assets use AssetInfoTask on a file descriptor; other items
                // use StreamInfoTask on the uri. Each loader reports through a MetadataLoadHandler
                // that calls showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isTrackInfoChanged(item.uri)) {
                            pendingTrackInfoItem = item;

                            // Need to get the info from a streaming source
                            StreamMetadataTask.Listener metadataHandler = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final PlaylistResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            trackInfoLoader = new StreamMetadataTask(metadataHandler);
                            ((StreamMetadataTask) trackInfoLoader).execute(item.uri);
                        } else {
                            // Skipping the fetch still goes through showTrackInfo, so the progress
                            // dialog is removed and the info dialog shows title and description.
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        StreamMetadataTask.Listener metadataHandler = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final PlaylistResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset() ) {
                            trackInfoLoader = new AssetFetchTask(metadataHandler);
                            try {
                                String filename = item.uri;

                                // If we have a folder provided, we must use that
                                String folder = playlist.folder;
                                // Assets in a playlist folder are opened as folder/name; for
                                // example folder music and uri a.mp3 open music/a.mp3, while a
                                // null or empty folder uses the uri alone.
                                if (folder != null && "".equals(folder) == false) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException for a missing asset and for an asset
                                // stored compressed; both cases end in the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                ((AssetFetchTask) trackInfoLoader).execute(descriptor);
                            } catch (IOException e) {
                                // On failure the loader and pending item are cleared; a posted task removes
                                // the progress dialog and shows a toast naming the track.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Unable to open the file
                                            Toast.makeText(Audio524561.this, (String.format(getString(R.string.unable_to_get_file_info), item.title)), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoLoader = new RemoteInfoTask(metadataHandler);
                            ((RemoteInfoTask) trackInfoLoader).execute(item.uri);
                        }
                    }
                }
                else {
                    // No pending item: no loader starts; dialog 3 is removed and an error toast posted.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio524561.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Only the write-settings request is handled here: the result code is ignored and
     * canWriteSettings is read again; every request code is still passed to the superclass
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    // Continues to the storage-permission step only when both pending values are
                    // set; either one at -1 means the request was already given up.
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        requestPermissionThenSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available,
     * so ringtone options are offered in that case.
     */
    private boolean isPhoneEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step: checks for mounted external storage, a valid index and a non-stream item, then
     * sends the item, the playlist folder and the type to SetRingtoneService. Each refusal shows a
     * toast, and results come back as SetRingtoneService broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Checked again here because this path is also reached from a permission
                    // result, not only from the menu that hides the ringtone entry on such
                    // devices.
                    if (!isPhoneEnabled() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used in this class to display names; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Formats an item as its title with artist, album and year in parentheses, then the uri when
     * it is a web address, and wraps the result in the listening_to string; with no title it falls
     * back to the bare uri. Example: title Song, artist A, year 1999, no album and web uri u give
     * Song (A, 1999) u.
     */
    private String getNowPlayingText(AudioItem item) {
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

                // Append the available details in parentheses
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
                // title is non-empty in this branch, so a space always separates it from the uri.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Dispatches the music-control buttons by view id. Play hands the activity's playlist to the
     * service and plays its current index; previous and next go to the service only when it is on
     * this playlist, otherwise they just move the activity's own index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex is sent as given, including -1 when the playlist has no
                    // current track; 0 is used only when there is no playlist.
                    intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the stored preference and passes
                // a toast describing the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast names the mode
                // just entered.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * True only when the cache service is connected, the name is non-empty, and the file at the
     * path the service returns exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the reloaded playlist to the service, keeping the running track's index where possible
    private void syncServicePlaylist(Playlist reloadedPlaylist) {
        // Called after the activity's playlist has already been replaced, so playlist and
        // reloadedPlaylist are the same object here. If the service's list does not match it yet
        // is the same playlist, the reloaded copy takes the index of the track the service is on;
        // if it is a different playlist, the method returns and the service keeps its list.
        if (audioService != null && reloadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(reloadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is searched in the reloaded
                    // list, first by item and then by uri. Example: the list says 2 while the
                    // service is on another item, the search finds it at 5, and 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = reloadedPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = reloadedPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found stays -1, which isValidIndex rejects, so the reloaded
                    // list keeps its own current index.
                    if (reloadedPlaylist.isValidIndex(currentIndex)) {
                        reloadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied even when the lists matched, so the reloaded list reports
                // what the service is doing.
                reloadedPlaylist.playerState = audioService.getState();
            }

            // Reached when the checks above pass and also when the service had no list at all; in
            // both cases the service ends up holding the reloaded playlist with start position 0.
            audioService.setPlaylist(reloadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes, but only while the service is on this
     * activity's playlist; broadcasts about any other playlist are dropped entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.beldevik.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.beldevik.myapp.extra.STATE");
                intent.getIntExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not an AudioService.State
                // name.
                AudioService.State audioState = AudioService.State.valueOf(stateName);
                switch (audioState) {
                    // Preparing resets the bar and shows the new title; Playing re-syncs
                    // everything; Paused starts the blink; Stopped zeroes the time and blanks the
                    // title unless it already shows no_track.
                    case Preparing: {
                        // Update the now-playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing and Playing call startTimeBlink, which stops any blink left
                        // over from a pause and leaves the time visible.
                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // seekBar may still be null after onStop cleared it if updatePlaybackUi
                        // has not run since, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so the rows reflect the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldevik.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored until updatePlaybackUi has set seekBar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.beldevik.myapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("com.beldevik.myapp.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track placeholder; non-empty text is
                // blanked while the service is stopped, unless the title currently shows no_track.
                if ((titleString == null) || (titleString.length() == 0)) {
                    titleString = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                    // Clear the string if we're stopped
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    }
                }
                setTrackTitle(titleString);
            } else if ("com.beldevik.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.beldevik.myapp.broadcast.ERROR".equals(action)) {
                // Set the error string
                String titleString = intent.getStringExtra("com.beldevik.myapp.extra.ERROR_MESSAGE");
                if (titleString != null) {
                    setTrackTitle(titleString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the manager's last playlist with
     * the stored shuffle and repeat modes, sync it into the service and redraw; LOADED also saves
     * it back and restores the paused blink; NOT_LOADED starts an expansion; ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;

                // Decided before the playlist is replaced: false with no service or when the
                // service's list differs from the old one, true when the service has no list or
                // the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // Repeat/shuffle values come from the stored preferences
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                // getLastPlaylist returns the object held by the manager, the same handoff that
                // expandPlaylist and savePlaylist fill through setLastPlaylist.
                Playlist reloadedPlaylist = Audio524561_PlaylistManager.getLastPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;

                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the list back with the current modes;
                    // savePlaylist also stores it as the manager's last playlist.
                    savePlaylist();

                    // When the service was on the previous version of this playlist it is switched
                    // to the reloaded object here, even if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update ourselves to the correct state
                    updatePlaybackUi();

                    // If we're paused, display a blinking indication on the timeline
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Runs the expand logic for an expandable list
                expandPlaylist();
            }
            else if ("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without the save, since expansion is
                // requested with SAVE_AFTER_EXPANDING; the spinner is stopped whether or not a
                // playlist was delivered.
                boolean samePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                // Repeat/shuffle values come from the stored preferences
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist reloadedPlaylist = Audio524561_PlaylistManager.getLastPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;

                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Finally, clear the spinner
                stopRefreshAnimation();
            }
            else if ("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do -- the playlist has been saved
            }
            else if ("com.beldevik.myapp.Audio524561.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts; loading and saving errors leave the current list as
                // it is. valueOf throws if the status is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus serviceStatus = PlaylistStatus.valueOf(status);

                    switch (serviceStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop the spinner and keep using the list we've got
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * When refreshMenuItem exists the call below runs and the pending flag is cleared; otherwise
     * the flag is set so onCreateOptionsMenu retries once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a stop that arrives before the menu exists also
     * cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and brings bar, times, title and play/pause buttons in line with
     * the service. With the service on this playlist and a current track, the bar's maximum is the
     * track duration and a progress chain starts while playing; otherwise everything shows the
     * idle state and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown yet, or it shows no_track, so a title set by a broadcast such as an
                    // error message survives a refresh.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        // Update the now-playing text
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Restart the track position updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh. Only user drags seek,
                // and only while the service is on this playlist; the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Only send position updates for the current playlist's item
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService was checked non-null on entry to this branch.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                // The idle state also redraws the list so the rows reflect that the service is not
                // on this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // And turn off the status indications
                updatePlayPauseButtons(false);

                // Set the times
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                // Notify the Adapter to force a redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to read Audio524561_playlist.json within the given age
     * limit; the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR on
     * playlistManagerReceiver, which is only registered between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.beldevik.myapp.Audio524561.PlaylistManager.action.LOAD", null, this, Audio524561_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524561_playlist.json");
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist object itself is handed over through setLastPlaylist before the SAVE intent is
     * sent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldevik.myapp.Audio524561.PlaylistManager.action.SAVE", null, this, Audio524561_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524561_playlist.json");
        Audio524561_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playback is reported active and the service is on this playlist, and
     * play otherwise; when both buttons exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean okToPause = isPlaying;
        if (okToPause && (!isPlayingThisPlaylist())) {
            okToPause = false;
        }


        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (okToPause == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (okToPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE tints the icon with normalColor and keeps whatever drawable is set; any other mode
     * resets the shuffle drawable and uses accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat icon.
     * Active modes end tinted with normalColor, OFF with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so ALL_TRACKS ends up
                    // tinted with normalColor.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat clicks replace the shown message instead of
     * queueing a new toast per click; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Caches the view on first use; unlike the title view and seek bar, it stays cached across
     * onStop.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The cached view is also what the blink ticks and startTimeBlink act on, so blinking only
     * works after this has run once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Stops the blinking and leaves the current time visible
    void startTimeBlink() {
        // Needs currentTimeView to be cached; before the first setCurrentTimeText call nothing
        // happens here.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the player is doing, then redraws the list if any record changed. It reads the
     * activity's fields from its worker thread through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio524561 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; the redraw is skipped once the task
            // is cancelled, as onStop does.
            boolean atLeastOneChanged = ((Boolean)result).booleanValue();

            if (isCancelled() == false && atLeastOneChanged == true) {
                // Refresh the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] values) {
            boolean atLeastOneChanged = false;

            // Without a playlist or a cache service the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service is on this same
                    // playlist; otherwise AudioItem.empty() is used as the comparison value.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isPlaying = item.matches(audioItem);

                            // Check downloaded items against the files on disk
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                // Rules for a cached record: flagged cached but with caching off
                                // or the file gone clears the flag; DOWNLOADED with the file
                                // present sets the flag, without it resets to NONE. Example: a
                                // DOWNLOADED record whose file was deleted becomes NONE and counts
                                // as a change.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(audioUri, false);
                                        atLeastOneChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    atLeastOneChanged = true;
                                }

                                // Restart queued downloads if enabled
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are enqueued again when auto-download is on; a
                                // record claiming PLAYING or STREAMING for a track the service is
                                // not on is set to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!sameList || !isPlaying)) {
                                    // The status doesn't agree with our current item, so mark it stopped
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    atLeastOneChanged = true;
                                }
                            }

                            // Set the state of the item the service is on
                            if (sameList && isPlaying) {
                                // The service's own track gets STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other state continue skips it
                                // without counting a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                }
                                atLeastOneChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; playing states are left
                    // untouched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(audioUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                atLeastOneChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask passes results as Object, and
            // onPostExecute casts it back to Boolean.
            return (new Boolean(atLeastOneChanged));
        }
    }

    /** Pushes the track info fields into the views of the track info dialog (dialog 2). */
    void updateTrackInfoViews() {
        TrackInfoViews.fill(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }
}
