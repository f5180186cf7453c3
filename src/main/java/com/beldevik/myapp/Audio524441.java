/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and keeps a
 * control bar, the track list and an optional track-info dialog in step with that service. In
 * onCreate the playlist is either built straight from array resources or requested from
 * Audio524441_PlaylistManager. A requested playlist comes back as a local broadcast, which
 * PlaylistManagerReceiver installs and reconciles with the service's own playlist. Both services
 * are bound and the three receivers registered in onStart; all of them are released in onStop, so
 * every reaction to service state happens only while the activity is started. Row clicks, control
 * buttons, menus and context menus mostly turn into intents for the playback, cache, ringtone or
 * playlist services. The playlist, audioService and cacheService fields are shared state that
 * every path reads with null checks.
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
 * Acts as click listener for the control bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter. Because of this, playTrack, onClick and populateContextMenu all run on the
 * main thread from UI events.
 */
public class Audio524441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;

  /**
   * One checker is shared by every instance of this activity, because the field is static.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared ParentChecker with the key "material". The rule for what counts as
    // reachable lives in that class.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Returns the class-name list from the activity_000_classes array resource unchanged, so its
    // order and content are set by that resource.
    return getResources().getStringArray(com.beldevik.myapp.R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
    // title always matches the visible toolbar title.
    return getString(com.beldevik.myapp.R.string.Audio524441_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    // The audio_main layout must provide the recycler view, because onCreate calls setHasFixedSize
    // on it without a null check. It also supplies the music_controls stub and contentAdLayout,
    // but those two are null-checked or handed to AdHelper.
    setContentView(com.beldevik.myapp.R.layout.audio_main);
  }

  /**
   * Background colour of the control bar, stored when onToolbarSwatchReady receives a swatch other
   * than -1.
   */
  private int swatchColor;
  /**
   * Last text given to setTrackTitle. It is saved under "StatusText", and several paths compare it
   * with the no_track string to decide whether the title may be overwritten.
   */
  private String statusText;
  /**
   * Set in playbackConnection.onServiceConnected and cleared in onDestroy. It is null before the
   * first connection, so each use checks it first.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while the receiver is registered. onStart registers it only when the field is
   * null, and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the return value of bindService in onStart, so onStop calls unbindService only when a
   * bind was accepted.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started once the cache service connects and cancelled in onStop, so it never outlives the
   * binding whose service it reads.
   */
  private CacheSyncTask cacheTask;
  /**
   * Layout of dialog 2, inflated in onCreateDialog. It is kept so that onPrepareDialog can fill it
   * and onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;
  /**
   * Text and scroll offset shown by the track-info dialog. These are filled by applyStreamMetadata
   * or the TrackInfoTask listener and round-tripped through the saved-instance bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set just before showDialog(3), because
   * onPrepareDialog(3) reads it to choose and start a task. It is saved as "GettingTrackInfo", so
   * a restored non-null value tells onCreate a fetch was running.
   */
  AudioItem pendingItem;
  /**
   * Fetch task in flight for pendingItem. Cancelling the progress dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask pendingTask;
  /**
   * URL that isNewUrl compares against; a live stream whose URL equals it skips the metadata
   * fetch. It is volatile, so a write on one thread is seen by reads on another. It is saved under
   * the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays must be expanded by the playlist manager rather than built inline.
   * It decides between loadPlaylist and the builder in onCreate, saving in onStop, and reloading
   * in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, updateAdapter and onServiceConnected start track 0 if the service is idle. onCreate
   * resets it to false.
   */
  private boolean autoPlayOnResume;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item. It is null before the menu exists and when onCreateOptionsMenu removed the
   * item, and in both cases showRefreshIcon falls back to progressPending.
   */
  private MenuItem refreshItem;
  /**
   * Records a showRefreshIcon call made while refreshItem was null, so onCreateOptionsMenu can
   * replay it once the item exists. It is saved as "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Keeps the refresh menu item in the menu. It is set only for expandable playlists and saved as
   * "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
   * clear it, and onSaveInstanceState uses it to decide whether to capture the scroll position.
   */
  boolean showingTrackInfo;
  /**
   * Current playlist of the activity. It is replaced by the builder in onCreate, by a loaded or
   * expanded playlist in PlaylistManagerReceiver, or by the service's instance in
   * onServiceConnected when both are the same playlist.
   */
  private Playlist playlist;
  private CacheServiceConnection cacheHolder;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app-name resource has not been looked up yet. onCreate fills it once, and the
   * share paths pass it to AppNameUtils.getAppName.
   */
  int appNameResId = -1;
  /**
   * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the list row it is for.
   * Both are -1 when nothing is pending. They are fields so the request survives the rationale
   * dialog, the permission prompt and the system settings screen.
   */
  private int permissionRequestCode = -1;
  private int permissionPosition = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused, so rapid mode toggles replace the visible text instead of queuing
   * several toasts.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyToolbarColors at the end of onCreate. Playback controls are tinted with
   * activeColor, and the shuffle and repeat indicators use inactiveColor while their mode is off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only when both are false, and onStop unbinds when either is true, since
   * bindService was called in both states.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches. They decide which context-menu entries populateContextMenu adds and whether
   * the share action stays in the options menu; onContextItemSelected checks them again before
   * acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility applied on the next blink tick; it flips after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so it is bound to the main thread's looper. Task
   * results are posted through it so that dialog work runs on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. updateAdapter
   * or onServiceConnected consumes it once and resets it to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    // A swatch of -1 means none is available, so the control bar keeps its current background; the
    // toolbar colours are still applied below.
    if (swatch != -1) {
      this.swatchColor = swatch;
      LinearLayout linearLayout = findViewById(com.beldevik.myapp.R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyToolbarColors(toolbarColor);
  }

  /**
   * Tints every control-bar widget that exists: play, pause, prev, next, title and both time
   * labels get the active colour, and the shuffle and repeat indicators get the inactive one. When
   * color is -1 and the theme attribute does not resolve, activeColor keeps its previous value.
   */
  private void applyToolbarColors(int color) {
    // -1 means the color is taken from the toolbar theme.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, com.beldevik.myapp.R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, toolbarTheme));
      }
    } else {
      this.activeColor = color;
    }

    // Without a resolvable toolbar theme the inactive tint falls back to the active one, so the
    // indicators look the same on and off.
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, com.beldevik.myapp.R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyles(this, toolbarTheme), this.activeColor);
    }

    ImageView imageView = findViewById(com.beldevik.myapp.R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(com.beldevik.myapp.R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(com.beldevik.myapp.R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    textView = findViewById(com.beldevik.myapp.R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    imageView = findViewById(com.beldevik.myapp.R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(com.beldevik.myapp.R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    // The indicators always start inactive here; updateShuffleIndicator and updateRepeatIndicator
    // switch them to the active tint for the current mode.
    imageView = findViewById(com.beldevik.myapp.R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(com.beldevik.myapp.R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = findViewById(com.beldevik.myapp.R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.activeColor);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters in onCreate. Controls must be inflated before their buttons are wired, and the
    // recycler must be set up before a playlist can reach updateAdapter. Saved state must be
    // restored before choosing how to load, because restoringTrackInfo changes the load age.
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(com.beldevik.myapp.R.string.Audio524441_activity_title);
    // The control bar is a ViewStub that becomes the music_controls layout. With View.NO_ID as the
    // inflated id, the inflated root keeps the id from its own layout rather than taking the
    // stub's.
    ViewStub viewStub = findViewById(com.beldevik.myapp.R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(com.beldevik.myapp.R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles them often. The
    // lookup is repeated lazily there in case they were not found here.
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
    // The row layout has a fixed size, so adapter content changes do not trigger a relayout of the
    // RecyclerView itself.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Only the first creation looks up the app name resource. -1 marks it as not yet known.
    if (this.appNameResId == -1) {
      this.appNameResId = AppNameUtils.getAppNameResId(this);
    }
    boolean restoringTrackInfo = false;
    // The keys read here must match those written in onSaveInstanceState. A restored pendingItem
    // counts as showing track info, because onPrepareDialog will restart its fetch when the
    // managed dialog is shown again.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      // The title is restored only when one was saved, so a null does not overwrite the layout's
      // initial text.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent. A value of 0 or more asks for that track to start once both
      // the playlist and the service are ready.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayOnResume = false;
    // If the manager is already loading or expanding, as after a configuration change, no second
    // request is made; the result still reaches PlaylistManagerReceiver once onStart registers it.
    if (!Audio524441_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, com.beldevik.myapp.R.array.Audio524441_track_types, com.beldevik.myapp.R.array.Audio524441_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // The maximum age is 86400000 ms (one day) normally and 0 when track info is shown or
        // being restored. A fresh launch calls loadPlaylist(86400000), while a rotation with the
        // info dialog open calls loadPlaylist(0).
        long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are built synchronously. The id string is the same one
        // expandPlaylist uses, so both routes produce playlists with the same identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio524441/playlist_964923_647135_524441";
        // Immediately put the tracks in the Playlist.
        builder = builder.addTracks(this, com.beldevik.myapp.R.array.Audio524441_track_files,
            com.beldevik.myapp.R.array.Audio524441_track_titles,
            com.beldevik.myapp.R.array.Audio524441_track_descriptions,
            com.beldevik.myapp.R.array.Audio524441_track_types);
        builder.source = Playlist.Source.AUTOMATIC;
        // Shuffle and repeat come from the activity's preferences file, so the chosen modes
        // persist across launches.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        this.playlist = builder.build();
        updateAdapter();
      }
    } else {
      // On a fresh start the expandable and refresh flags are derived here; on recreation they
      // already came from the bundle.
      if (savedInstanceState == null) {
        boolean bExpandable  = Playlist.isExpandable(this, com.beldevik.myapp.R.array.Audio524441_track_types, com.beldevik.myapp.R.array.Audio524441_track_files);
        this.playlistExpandable = bExpandable;
        this.refreshNeeded = bExpandable;
      }
      if (Audio524441_PlaylistManager.isExpanding(this)) {
        // If the menu is not built yet, showRefreshIcon only sets progressPending, and
        // onCreateOptionsMenu shows the icon later.
        showRefreshIcon();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adViewLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adViewLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // Applies theme-derived colours right away, before any swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  private static String audioEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + '_' + "event";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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
  protected void onStart() {
    super.onStart();

    // The player type is refreshed on every start, so a change made elsewhere applies when the
    // user returns.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Skipped while a bind is already in progress or established, which prevents a second
    // connection and a double callback. The START intent carries player type 0.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.beldevik.myapp.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      // The flag takes bindService's result, so a rejected bind is not later unbound in onStop.
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The three receivers are local broadcasts only. Each registers only when its field is null,
    // so an onStart without a matching onStop cannot register one twice.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldevik.myapp.broadcast.STATE_CHANGED");
      filter.addAction("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.beldevik.myapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.beldevik.myapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.beldevik.myapp.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      AudioServiceReceiver receiver = new AudioServiceReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
        this.audioServiceReceiver = receiver;
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      SetRingtoneReceiver receiver = new SetRingtoneReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
        this.setRingtoneReceiver = receiver;
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
      if (receiver != null) {
        this.localBroadcastManager.registerReceiver(receiver, filter);
        this.playlistManagerReceiver = receiver;
      }
    }

    // The playback service usually has not connected yet, so this draws the idle state;
    // onServiceConnected redraws once audioService is set.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return. A playlist already expanded is expanded
    // again, and a saved one is reloaded if it is under a day old. Any other manager status leaves
    // things as they are.
    if (this.playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio524441_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000;
        loadPlaylist(maxAge);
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

  @Override
  protected void onPause() {

    super.onPause();

    // Saves the scroll row and playback index while the activity is still intact, before it may be
    // stopped or destroyed.
    savePlaylistState();

    this.retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adViewLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adViewLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are saved to the manager's file unless it is already saving or
    // expanding, so two writes never start at once.
    if (this.playlistExpandable && !Audio524441_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The cache task is cancelled before the cache service is unbound; its background loop checks
    // isCancelled between tracks.
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // unbindService runs if bindService was called, even if the connection has not arrived yet.
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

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

    // Dropping these references makes setTrackTitle and refreshPlaybackUi look the views up again.
    // A null titleView also makes refreshPlaybackUi re-read the title from the service.
    this.titleView = null;
    this.progressBar = null;

    // Collapses the refresh action view and clears progressPending, so a stopped activity keeps no
    // pending spinner.
    hideRefreshIcon();
  }

  @Override
  protected void onDestroy() {
    // Cancels an outstanding info fetch so its listener cannot post dialog work to a dead
    // activity. The service reference is dropped here; the binding was already released in onStop.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is under way; onPause resets the flag.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingItem is stored only when a fetch is running. On restore its presence makes onCreate
    // treat track info as being shown.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing. Otherwise the
    // last stored trackInfoScrollY is not written, and onCreate reads 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  /**
   * Expansion runs in the playlist manager. An empty playlist holding only the id and modes is
   * handed over through the static setPlaylist, then EXPAND is sent with the four resource ids and
   * the file name. SAVE_AFTER_EXPANDING is true, and the result comes back as PLAYLIST_EXPANDED or
   * an ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.beldevik.myapp.Audio524441.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio524441_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio524441/playlist_964923_647135_524441";
    builder.source = Playlist.Source.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();
    Audio524441_PlaylistManager.setPlaylist(builder.build());

    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID", com.beldevik.myapp.R.array.Audio524441_track_files);
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID", com.beldevik.myapp.R.array.Audio524441_track_titles);
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.beldevik.myapp.R.array.Audio524441_track_descriptions);
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.beldevik.myapp.R.array.Audio524441_track_types );
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524441_playlist.json");
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The refresh icon stays expanded until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED
    // or ERROR_EXPANDING, or onStop does.
    showRefreshIcon();
  }

  /**
   * The adapter is created on the first call and afterwards only handed the new playlist, so list
   * listeners stay attached. The list then scrolls to the row saved by savePlaylistState, and an
   * auto-play request may start.
   */
  private void updateAdapter() {
    if (this.recyclerView == null) return;

    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio524441);
      this.recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    // getPreferences is this activity's private file, separate from the named file behind
    // getPrefs.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both the playlist and the service. It plays only if the service is stopped,
    // or paused on a different playlist. For example, a service paused on this same playlist plays
    // nothing, yet autoPlayTrack is still cleared so the request is not retried.
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        Playlist servicePlaylist = this.audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else if (this.autoPlayOnResume) {
        Playlist servicePlaylist = this.audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // Neither request is pending, so the method returns early; autoPlayOnResume is already
        // false here.
        return;
      }
      this.autoPlayOnResume = false;
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indices, as reported for a row with no adapter position, are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    audioEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The playlist's index moves even when the service is missing, so the list can mark the row. The
   * play intent is sent only when the service is bound and the adapter has an item at index. The
   * service first gets this playlist with start position 0 and auto-play off, and the intent names
   * the track by TRACK_INDEX.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item == null) {
      return;
    }

    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);

      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clearing titleView makes the next refreshPlaybackUi read the now-playing text from the
      // service instead of keeping the old title.
      this.titleView = null;

      // If the connection dropped, the play intent is also used to bind again, and
      // onServiceConnected redraws; otherwise the UI is refreshed right away.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private SharedPreferences getPrefs() {
    // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read back by getRepeatMode and
    // getPlaylistMode.
    return getSharedPreferences("com.beldevik.myapp.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the activity's playlist and the indicator, then stores it
   * with commit, which writes synchronously. Menu paths pass a null message, so only the indicator
   * button shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs =  getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Switching to SHUFFLE shuffles the activity's playlist at once. Switching to SEQUENTIAL only
   * sets the mode field and does not reorder either playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      // The service playlist is shuffled only if hasSameOrder reports it does not already match
      // the activity's newly shuffled order. When there is no activity playlist it is always
      // shuffled.
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        if (this.playlist != null) {
          if (!servicePlaylist.hasSameOrder(this.playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    // The whole list is redrawn because shuffling can move every row.
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    updateShuffleIndicator(playlistMode);

    SharedPreferences prefs =  getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * valueOf never returns null and the stored value defaults to OFF, so the fallback chain runs
   * only when getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs =  getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name throws
   * instead of falling back.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode playlistMode = null;
    if (prefs != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (this.playlist != null) {
        playlistMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        playlistMode = this.audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private void savePlaylistState() {
    if (this.layoutManager == null) {
      return;
    }

    // Uses the first fully visible row, or 0 when none is fully visible, such as on an empty list.
    // updateAdapter scrolls back to this row.
    int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstIndex == RecyclerView.NO_POSITION) {
      firstIndex = 0;
    }

    SharedPreferences prefs =  getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstIndex);
        if (this.playlist != null) {
          // Stores the player state name and the current index next to the scroll row. playerState
          // must be set when a playlist exists, because name() is called on it.
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
    // removed from the menu.
    if (this.shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // existed is shown now via progressPending.
    if (this.refreshNeeded) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        showRefreshIcon();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio checks are rebuilt from stored preferences each time the menu opens, so they
    // follow changes made with the indicator buttons. Any shuffle mode other than SEQUENTIAL
    // checks the on entry.
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        int modeMenuId = R.id.shuffle_mode_off;
        if (getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL) {
          modeMenuId = R.id.shuffle_mode_on;
        }
        MenuItem modeMenuItem = shuffleModeSubMenu.findItem(modeMenuId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeMenuId = R.id.repeat_mode_off;
        // ALL_TRACKS and ONE_TRACK pick their own entry; OFF and any other value leave
        // repeat_mode_off checked.
        switch (repeatMode) {
          case ALL_TRACKS:
            modeMenuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            modeMenuId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem modeMenuItem = repeatModeSubMenu.findItem(modeMenuId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Items that do not set handled fall through to the superclass at the end.
    switch (item.getItemId()) {
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null ) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before the list is replaced by a freshly expanded playlist, so
        // updateAdapter can restore it.
        savePlaylistState();
        expandPlaylist();

        audioEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.share:
        String shareMessage = "";
        // A loaded service track gives "listening to <now playing text>", skipping the no_track
        // text, with the item's web URI appended after a space. Without one, the activity
        // playlist's current item is formatted by buildListeningText. If both give nothing, the
        // app name is shared instead.
        if (this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (title != null && !title.equals(getString(com.beldevik.myapp.R.string.no_track))) {
              shareMessage = getString(com.beldevik.myapp.R.string.listening_to, title);
            }
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebUri()) {
            if (shareMessage.length() > 0) shareMessage += ' ';
            shareMessage += currentItem.uri;
          }
        } else if (this.playlist != null) {
          int current = this.playlist.getCurrentIndex();
          if (current != -1) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            shareMessage = buildListeningText(currentItem);
          }
        }
        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(shareIntent);

        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when the service is bound and reports holding this activity's playlist. Skip,
    // seek, the play/pause buttons and broadcast handling all depend on it.
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    // The group id encodes the action and the item id carries the row position, which
    // onContextItemSelected decodes. Invalid rows get no menu.
    if (this.playlist == null || !this.playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Track info (group 6) is offered only for an existing item, and the ringtone entry only on
      // devices with telephony.
      menu.add(6, position, 0, com.beldevik.myapp.R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (this.ringtoneEnabled) {
      if (hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (this.notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The row position travels as the item id; -1 means the item was not built by
    // populateContextMenu.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent;
    switch (item.getGroupId()) {
      // Groups 1 to 3 need the write-settings permission first. If it is missing, the user is sent
      // to system settings, and onActivityResult resumes the chain at the storage permission step.
      case 1:
        if (!this.ringtoneEnabled) break;
        if (canWriteSettings()) {
          requestPermissionAndSet(1, position);
        } else {
          requestWriteSettings(1, position);
        }
        break;
      case 2:
        if (!this.notificationEnabled) break;
        if (canWriteSettings()) {
          requestPermissionAndSet(2, position);
        } else {
          requestWriteSettings(2, position);
        }
        break;
      case 3:
        if (!this.alarmEnabled) break;
        if (canWriteSettings()) {
          requestPermissionAndSet(3, position);
        } else {
          requestWriteSettings(3, position);
        }
        break;
      case 4:
        if (!this.shareEnabled) break;
        Intent shareIntent = null;
        AudioItem shareItem = null;
        if (this.playlist != null) {
          shareItem = this.playlist.getItem(position);
          if (shareItem != null) {
            // An item that yields no text still shares the app-name message, so the share sheet
            // never opens with an empty text.
            String message = buildListeningText(shareItem);
            if (message.length() == 0) {
              message = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        break;
      case 6:
        if (this.playlist == null) break;
        AudioItem trackInfoItem = this.playlist.getItem(position);
        if (trackInfoItem == null) break;
        trackInfoItem.type.isLiveStream();
        // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads it to
        // pick and start the fetch task.
        this.pendingItem = trackInfoItem;
        showDialog(3);
        break;
      case 11:
        if (this.playlist == null) break;
        AudioItem downloadAndPlayItem = this.playlist.getItem(position);
        // Download-and-play applies only to remote, non-live items. A PLAY intent for this row is
        // wrapped in a PendingIntent that the cache service fires after the download. It carries a
        // PendingIntent of the manager's load intent, so the saved playlist can be reloaded; both
        // get their own code from RequestCodes.next().
        if (downloadAndPlayItem == null || !downloadAndPlayItem.isRemote() || downloadAndPlayItem.type.isLiveStream()) break;
        int code = RequestCodes.next();
        Playlist playlist = this.playlist;
        String title = downloadAndPlayItem.title;
        intent = new Intent("com.beldevik.myapp.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", position);
        intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
          intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio524441_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          intent.putExtra("com.beldevik.myapp.extra.TITLE", title);
        }
        Intent loadIntent = Audio524441_PlaylistManager.createLoadIntent(this, "Audio524441_playlist.json");
        intent.putExtra("com.beldevik.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);
        if (pendingIntent != null) {
          if (this.cacheService != null) {
            this.cacheService.startDownload(downloadAndPlayItem.uri, false, true, pendingIntent);
          } else {
            intent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.beldevik.myapp.extra.FROM_URI", downloadAndPlayItem.uri);
            intent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", true);
            intent.putExtra("com.beldevik.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent);
          }
          audioEventName();
          getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, com.beldevik.myapp.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      case 12:
        if (this.playlist == null) break;
        AudioItem downloadItem = this.playlist.getItem(position);
        // Download only: queued through the bound service, or sent as a DOWNLOAD intent with
        // AUTOPLAY false. Local and live-stream items are skipped.
        if (downloadItem == null || !downloadItem.isRemote() || downloadItem.type.isLiveStream()) break;
        if (this.cacheService != null) {
          this.cacheService.enqueueDownload(downloadItem.uri);
        } else {
          intent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.beldevik.myapp.extra.FROM_URI", downloadItem.uri);
          intent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; there is no intent fallback.
        if (this.playlist == null || this.cacheService == null) break;
        AudioItem cancelItem = this.playlist.getItem(position);
        if (cancelItem == null) break;
        this.cacheService.cancelDownload(cancelItem.uri);
        break;
      case 14:
        playTrack(position);
        audioEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(position);
        audioEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (this.audioService == null || this.playlist == null) break;
        // Pause and stop act only when the row is the service's current track on this same
        // playlist, so other rows cannot stop unrelated playback.
        boolean itemShouldPause = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
        if (!itemShouldPause) break;
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
        break;
      case 17:
        if (this.audioService == null || this.playlist == null) break;
        boolean itemShouldStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
        if (!itemShouldStop) break;
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
        break;
      case 18:
        if (this.audioService == null || this.playlist == null) break;
        boolean itemShouldRestart = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
        boolean didRestart = false;
        // For the track now playing, the player seeks to 0 and its saved progress is reset. For
        // any other row only the saved progress is reset, and only if the cache service is bound.
        // The list is redrawn only when something changed.
        if (itemShouldRestart) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(position), 0);
          }
          didRestart = true;
        } else if (this.cacheService != null) {
          this.cacheService.setProgress(this.playlist.getUri(position), 0);
          didRestart = true;
        }
        if (!didRestart) break;
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) break;
        adapter.notifyDataSetChanged();
        break;
      case 19:
        if (this.playlist == null) break;
        AudioItem deleteItem = this.playlist.getItem(position);
        if (deleteItem == null) break;
        // The cached file is deleted through the bound service, or with a DELETE intent when it is
        // not bound.
        if (this.cacheService != null) {
          this.cacheService.deleteCachedFile(deleteItem.uri);
        } else {
          intent = new Intent("com.beldevik.myapp.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.beldevik.myapp.extra.FROM_URI", deleteItem.uri);
          startService(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // Every recognised group returns true, including ones that stopped early because a flag was
    // off or an item was missing.
    return true;
  }

  /**
   * The request code and row are recorded first, because each later step in the permission flow
   * reads them from the fields. Codes 1, 2 and 3 map to the ringtone, notification and alarm
   * types. When storage permission is already granted, the sound is set at once and the pending
   * state cleared.
   */
  private void requestPermissionAndSet(int requestCode, int position) {
    this.permissionRequestCode = requestCode;
    this.permissionPosition = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a dialog explains it before the system prompt; declining or
      // cancelling clears the pending request. Otherwise the prompt appears directly, and
      // onRequestPermissionsResult receives the answer.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than a captured value, so the code recorded by this or a
                // later call is used.
                ActivityCompat.requestPermissions(Audio524441.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio524441.this.permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio524441.this.permissionRequestCode = -1;
                Audio524441.this.permissionPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio524441.this.permissionRequestCode = -1;
            Audio524441.this.permissionPosition = -1;
          }
        };
        showPermissionDialog(message, onClick, onCancel);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      this.permissionRequestCode = -1;
      this.permissionPosition = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // One listener serves both buttons and branches on which was pressed; back or outside-touch
    // goes to the cancel listener.
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 are the ones requestPermissionAndSet passes in. An empty grantResults, as for
    // an interrupted request, counts as a denial.
    switch (requestCode) {
      case 1:
        // The stored row position selects the track.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(this.permissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(this.permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(this.permissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, granted or not, so a later result cannot
    // act on a stale row.
    this.permissionRequestCode = -1;
    this.permissionPosition = -1;
  }

  /**
   * Stores the pending request, then asks the user to open the system write-settings screen for
   * this package with request code 50. The positive button returns without clearing state, so
   * onActivityResult can continue.
   */
  private void requestWriteSettings(int requestCode, int position) {
    this.permissionRequestCode = requestCode;
    this.permissionPosition = position;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.beldevik.myapp"));
            startActivityForResult(settingsIntent, 50);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio524441.this.permissionRequestCode = -1;
            Audio524441.this.permissionPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Audio524441.this.permissionRequestCode = -1;
        Audio524441.this.permissionPosition = -1;
      }
    };
    showPermissionDialog(message, onClick, onCancel);
  }

  private boolean canWriteSettings() {
    boolean retVal = true;

    // Before Android M, write-settings access is granted at install time, so only M and later ask
    // Settings.System.canWrite.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retVal = Settings.System.canWrite(this);
    }

    return retVal;
  }

  /**
   * Called from the stream-metadata listener. Pending state is cleared at once, and the dialog
   * changes are posted to the main-thread handler. There the progress dialog is removed before
   * dialog 2 is shown, with the scroll reset to the top.
   */
  private void showStreamInfo(final AudioItem item, final PlaylistResult metadata) {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio524441.this.removeDialog(3);
          applyStreamMetadata(item, metadata);
          Audio524441.this.trackInfoScrollY = 0;
          Audio524441.this.showingTrackInfo = true;
          Audio524441.this.showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  private boolean isNewUrl(String url) {
    // A null URL is never new, so such a stream goes straight to the empty-metadata path. For
    // example, with lastBadHtml null, any non-null URL counts as new.
    return url != null && !url.equals(this.lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
    // onPrepareDialog runs on every show. That is why each path removes dialog 3 after use, so the
    // next request creates a fresh progress dialog and starts a new fetch.
    switch (id) {
      case 2:
        // Inflated without a parent so the AlertDialog can host it. It is kept in a field for
        // onPrepareDialog and onSaveInstanceState.
        this.trackInfoView = LayoutInflater.from(this).inflate(com.beldevik.myapp.R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(com.beldevik.myapp.R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int button) {
                Audio524441.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                Audio524441.this.showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(com.beldevik.myapp.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops the running fetch and forgets the item, so no
            // info dialog appears later.
            if (Audio524441.this.pendingTask != null) {
              Audio524441.this.pendingTask.cancel(true);
              Audio524441.this.pendingTask = null;
              Audio524441.this.pendingItem = null;
              Audio524441.this.removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section (artist, album, year, the trackInfoShoutcast block and description) shows its
      // heading, divider and text only when its string is non-empty, and hides all three
      // otherwise.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.title_text);
        if (titleText != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleText.setText(this.trackInfoTitle);
          } else {
            // An empty fetched title shows the track_has_no_title string instead of a blank line.
            titleText.setText(getString(com.beldevik.myapp.R.string.track_has_no_title));
          }
        }

        View artistHeading = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.artist_text);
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

        View albumHeading = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.album_text);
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

        View yearHeading = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.year_text);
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

        View shoutcastHeading = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.shoutcast_text);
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

        View descriptionHeading = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.description_text);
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
            // Restore the saved scroll position once the layout is done.
            final ScrollView scrollView = this.trackInfoView.findViewById(com.beldevik.myapp.R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after the dialog's layout pass, when the
              // description's full height is known.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio524441.this.trackInfoScrollY);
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
      }
    } else if (id == 3) {
      // Picks the fetch by item type. A live stream with a new URL starts StreamMetadataTask, and
      // one whose URL equals lastBadHtml shows empty metadata at once. An asset is read from an
      // opened file descriptor by AssetFetchTask, and anything else goes to RemoteInfoTask by URI.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            this.pendingItem = item;
            StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
              @Override
              public void onMetadataLoaded(PlaylistResult metadata) {
                showStreamInfo(item, metadata);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
            this.pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showStreamInfo(item, PlaylistResult.empty());
          return;
        }

        this.pendingItem = item;
        TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
            Audio524441.this.pendingTask = null;
            Audio524441.this.pendingItem = null;
            if (Audio524441.this.handler != null) {
              Audio524441.this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audio524441.this.removeDialog(3);
                  // An empty fetched title falls back to the item's title. The trackInfoShoutcast
                  // text is cleared, and the description always comes from the playlist item.
                  Audio524441.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  Audio524441.this.trackInfoAlbum = album;
                  Audio524441.this.trackInfoArtist = artist;
                  Audio524441.this.trackInfoYear = year;
                  Audio524441.this.trackInfoShoutcast = "";
                  Audio524441.this.trackInfoDescription = item.description;
                  Audio524441.this.trackInfoScrollY = 0;
                  Audio524441.this.showingTrackInfo = true;
                  Audio524441.this.showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset()) {
          AssetFetchTask assetTask = new AssetFetchTask(trackListener);
          this.pendingTask = assetTask;
          try {
            String uri = item.uri;
            String folder = this.playlist.folder;
            // The playlist's asset folder is prefixed when set: folder "audio" and uri "a.mp3"
            // give "audio/a.mp3", while a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  Audio524441.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(trackListener);
        this.pendingTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is just closed.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Audio524441.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the return from the write-settings screen. If access is now granted and a request
    // is still pending, the flow continues to the storage permission step; otherwise the request
    // is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.permissionPosition != -1) {
          requestPermissionAndSet(this.permissionRequestCode, this.permissionPosition);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE reports no
    // telephony.
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid row, not a live stream,
   * and telephony when setting a ringtone. Each failure shows a toast naming the sound type. On
   * success the item, its folder and the type go to SetRingtoneService, which reports back through
   * SetRingtoneReceiver.
   */
  private void setRingtoneOrSound(int position, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(com.beldevik.myapp.R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (this.playlist.isValidIndex(position)) {
      item = this.playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(com.beldevik.myapp.R.string.unable_to_set_live_stream, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // A ringtone can't be set on a device without telephony.
    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private String getRingtoneName(int ringtoneType) {
    String name = "";

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types used by this activity are accepted; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * Example: title "Song", artist "Art", album "Alb", year "1999" gives "Song (Art, Alb, 1999)".
   * Without an artist it gives "Song (Alb, 1999)", and with only a year "Song (1999)". A web URI
   * is appended after a space. An empty title falls back to the URI alone, and a null item or
   * empty result returns "", so callers add their own fallback.
   */
  private String buildListeningText(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }
        if (item.hasWebUri()) {
          title = (title.length() > 0 ? title + ' ' : "") + item.uri;
        }
      } else {
        title = "";
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        }
      }
    }

    return title.length() > 0 ? this.getString(R.string.listening_to, title) : title;
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    // Play pushes this playlist to the service and starts its current index, or 0 when there is no
    // playlist. The start position is reset but the auto-play flag is not touched.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;

        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        audioEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist it does the skip. Otherwise only the local
      // cursor moves and the list redraws; no playback starts.
      if (isPlayingCurrentPlaylist()) {
        Intent skipPrevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(skipPrevIntent);
      } else {
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent skipNextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(skipNextIntent);
      } else {
        if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The button toggles between the two shuffle modes and confirms the new one in a toast.
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back
      // to OFF.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.beldevik.myapp.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.beldevik.myapp.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  private void showRefreshIcon() {
    // Expands the refresh item's action view. If the menu has no such item yet, the request is
    // parked in progressPending for onCreateOptionsMenu.
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.progressPending = false;
    } else {
      this.progressPending = true;
    }
  }

  private void hideRefreshIcon() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressPending = false;
  }

  private void refreshPlaybackUi() {
    // The seekbar is looked up again each call because onStop drops it. The idle state (no
    // service, or the service on another playlist) zeroes the bar and times, shows no_track and
    // stops the blink.
    this.progressBar = findViewById(com.beldevik.myapp.R.id.seekbar);
    if (this.progressBar != null) {
      if (this.audioService == null || !isPlayingCurrentPlaylist()) {
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        this.progressBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.progressBar.setMax(this.audioService.getDuration());

          // The title is re-read from the service only when no view is cached or the status is
          // missing or no_track. This keeps an error message or a broadcast title from being
          // overwritten.
          if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            String title = this.audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int seekPosition = this.audioService.getCurrentPosition();
          if (seekPosition != -1) {
            this.progressBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            this.progressBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int trackDuration = this.audioService.getDuration();
          // A duration of -1 shows "0:00"; otherwise TimeFormatter formats the milliseconds for
          // the total-time label.
          if (trackDuration != -1) {
            setTotalTime(TimeFormatter.format(trackDuration));
          } else {
            setTotalTime("0:00");
          }

          boolean isPlaying = this.audioService.isPlaying();
          if (isPlaying) {
            // Starts the once-a-second progressUpdater, which reschedules itself while the service
            // reports playing.
            this.progressBar.postDelayed(this.progressUpdater, 1000);
          }
        } else {
          this.progressBar.setProgress(0);
        }

        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Only user drags act. The service seeks only when it plays this playlist, but the
            // time label follows the thumb either way.
            if (fromUser && Audio524441.this.audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                Audio524441.this.audioService.seekTo(position);
              }
              setCurrentTime(TimeFormatter.format(position));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
   * expand the playlist instead.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.beldevik.myapp.Audio524441.PlaylistManager.action.LOAD", null, this, Audio524441_PlaylistManager.class);
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524441_playlist.json");
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.beldevik.myapp.Audio524441.PlaylistManager.action.SAVE", null, this, Audio524441_PlaylistManager.class);
    intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524441_playlist.json");
    // The manager takes the playlist from its static field, so it must be set before the SAVE
    // intent is sent.
    Audio524441_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is shown only while the service plays this playlist; for example, playback of another
    // playlist still shows play.
    boolean onCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = findViewById(com.beldevik.myapp.R.id.play);
    }
    if (this.playButton != null) {
      if (onCurrentPlaylist) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(com.beldevik.myapp.R.id.pause);
    }
    if (this.pauseButton != null) {
      if (onCurrentPlaylist) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = findViewById(com.beldevik.myapp.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE keeps the current drawable and only switches to the active tint; the other modes
      // reset the icon and use the inactive tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = findViewById(com.beldevik.myapp.R.id.indicator_repeat);
    if (repeatButton != null) {
      // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but tints
      // it active, telling it apart from OFF.
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.beldevik.myapp.R.attr.colorPrimary));
          repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(this.getResources().getDrawable(com.beldevik.myapp.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    // Empty or null messages show nothing. Otherwise the single Toast, first created with empty
    // text, has its text replaced and is shown again.
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void setTotalTime(String time) {
    // The view is looked up lazily and cached; calls before the control bar exists are ignored.
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(com.beldevik.myapp.R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(com.beldevik.myapp.R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so it can be saved and compared later.
    this.statusText = title;

    if (this.titleView == null) {
      this.titleView = findViewById(com.beldevik.myapp.R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }

  /**
   * Each tick flips the current-time label between visible and invisible, giving a blink while
   * playback is paused. When the ticks fire is up to BlinkTimer.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (Audio524441.this.currentTimeView != null) {
        if (blinkVisible) {
          Audio524441.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio524441.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlink() {
    // Stopping leaves the label visible, so it is never stuck hidden. Nothing happens before
    // currentTimeView has been looked up.
    if (blinkTask != null && this.currentTimeView != null) {
      this.blinkTask.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (this.blinkTask != null) {
      this.blinkTask.start();
    }
  }

  private boolean isFileCached(String key) {
    // The key is the cache entry's file name; the file counts as cached only if the path the
    // service builds for it exists on disk.
    return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getPath(key)).exists();
  }

  private void applyStreamMetadata(AudioItem item, PlaylistResult metadata) {
    // Compares by identity with PlaylistResult.empty(). Any other metadata object is formatted
    // into the info text.
    if (metadata != null && metadata != PlaylistResult.empty()) {
      // With real metadata, the title becomes the item title and the stream title separated by two
      // line separators. The trackInfoShoutcast block lists online status (nonzero serverStatus
      // means online), current and unique listeners, peak, maximum and bitrate, one per line.
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getTitle().length() > 0) {
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.serverStatus != 0 ? com.beldevik.myapp.R.string.metadata_status_online
              : com.beldevik.myapp.R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(com.beldevik.myapp.R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(com.beldevik.myapp.R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(com.beldevik.myapp.R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(com.beldevik.myapp.R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    // Streams carry no artist, album or year, so those sections are hidden when the dialog is
    // prepared.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Zeroes the seek bar and the current-time label; the total-time label is left as it is.
   */
  private void resetProgress() {
    if (this.progressBar == null) {
      this.progressBar = findViewById(com.beldevik.myapp.R.id.seekbar);
    }
    if (this.progressBar != null) {
      this.progressBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Gives the service the new playlist instance while keeping its place. Nothing changes if the
   * service holds a different playlist. If the instances differ but are the same playlist, the
   * service's index is used when it still points at the service's current item. Otherwise the new
   * list is searched by item, then by URI, and the index is set only if valid.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // The service plays an older instance of this playlist; match its current item.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the list shows the right playback marker.
        playlist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.startPosition = 0;
    }
  }

  private void updateIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * On connect, the service reference comes from the binder, the UI redraws, and the time label
   * blinks if playback is paused on this playlist. An empty service receives this playlist, while
   * a service on the same playlist has its instance adopted here and by the adapter, so both share
   * one current index. A pending auto-play request runs last.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Audio524441.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Audio524441.this.serviceBound = true;

      refreshPlaybackUi();

      if (Audio524441.this.audioService != null && isPlayingCurrentPlaylist()
          && Audio524441.this.audioService.getState() == AudioService.State.Paused) {
        startBlink();
      }

      if (Audio524441.this.playlist != null && Audio524441.this.audioService != null) {
        Playlist servicePlaylist = Audio524441.this.audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          Audio524441.this.audioService.setPlaylist(Audio524441.this.playlist);
          Audio524441.this.audioService.startPosition = 0;
          Audio524441.this.audioService.setAutoPlay(false);
        } else if (Audio524441.this.playlist.isSamePlaylist(servicePlaylist)) {
          Audio524441.this.playlist = servicePlaylist;
          Audio524441.this.audioService.startPosition = 0;
          Audio524441.this.audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnResume = false;
        } else if (autoPlayOnResume) {
          playTrack(0);
          autoPlayOnResume = false;
        }
      }

      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; the next onStart does not rebind while serviceBinding is
      // still true.
      Audio524441.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cache service is pointed at the shared cache file and merges this activity's own file.
      // Then CacheSyncTask reconciles each track's cache entry with the files on disk.
      Audio524441.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      Audio524441.this.cacheServiceBound = true;

      String filename = "Audio524441_cache.dat";

      Audio524441.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio524441.this.cacheService.loadAndMerge(filename);
      Audio524441.this.cacheTask = new CacheSyncTask();
      Audio524441.this.cacheTask.activity = Audio524441.this;
      Audio524441.this.cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Audio524441.this.cacheServiceBound = false;
      Audio524441.this.cacheHolder = null;
    }
  };

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Keeps rescheduling itself every 1000 ms while playing, and stops once playback stops or
      // the service or bar is gone.
      if (audioService != null) {
        if (Audio524441.this.progressBar != null) {
          int position = Audio524441.this.audioService.getCurrentPosition();
          if (position != -1) {
            Audio524441.this.progressBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio524441.this.progressBar.setProgress(position);
            setCurrentTime("0:00");
          }

          boolean isPlaying = Audio524441.this.audioService.isPlaying();
          if (isPlaying) {
            Audio524441.this.progressBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Runs on a background thread and reads the activity's fields directly. It returns whether any
   * cache entry changed, and onPostExecute then redraws the list on the main thread unless
   * cancelled. With the playback service bound it also reconciles playing, paused and streaming
   * statuses; without it only the cached flags are checked.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio524441 activity;

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshNeeded = (Boolean)result;
      if (!isCancelled() && refreshNeeded.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] arg) {
      boolean refreshNeeded = false;
      Playlist playlist = this.activity.playlist;
      if (playlist != null && this.activity.cacheService != null) {
        // With caching off, every cached flag is cleared and each DOWNLOADED entry falls back to
        // NONE. For example, an entry flagged cached whose file is missing is unflagged, and a
        // DOWNLOADED entry with its file present gets flagged.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(), and samePlaylist is false,
          // so the current-item branches below do not run.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = this.activity.playlist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              boolean sameItem = item.matches(currentItem);
              if (this.activity.cacheService.isInCache(uri)) {
                CacheItem cache = this.activity.cacheService.getCacheItem(uri);
                if (cache.cached) {
                  boolean isOnDisk = keepCached && this.activity.isFileCached(cache.fileName);
                  if (!isOnDisk) {
                    // A file that is not on disk can't be kept.
                    this.activity.cacheService.setFlag(uri, false);
                    refreshNeeded = true;
                  }
                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (keepCached && this.activity.isFileCached(cache.fileName)) {
                    this.activity.cacheService.setFlag(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  refreshNeeded = true;
                }
                CacheItem.CacheStatus status = cache.status;
                // With the auto-download setting on, an entry still QUEUED is handed back to
                // enqueueDownload. This happens only for cacheable, non-stream items.
                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    this.activity.cacheService.enqueueDownload(item.uri);
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  // Reset the status of an item that is no longer playing.
                  if (!samePlaylist || !sameItem) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                    refreshNeeded = true;
                  }
                }
              }
              // Now reconcile the item currently playing.
              if (samePlaylist && sameItem) {
                // The current track's status follows the live player: streaming, playing or
                // paused. A stopped current track keeps whatever status it had.
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  refreshNeeded = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  refreshNeeded = true;
                }
              }
            }
          }
        } else {
          int trackCount = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = this.activity.playlist.getItem(trackIndex);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.cacheService.isInCache(uri)) {
                CacheItem cache = this.activity.cacheService.getCacheItem(uri);
                if (cache.cached) {
                  boolean isOnDisk = keepCached && this.activity.isFileCached(cache.fileName);
                  if (!isOnDisk) {
                    // A file that is not on disk can't be kept.
                    this.activity.cacheService.setFlag(uri, false);
                    refreshNeeded = true;
                  }
                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (keepCached && this.activity.isFileCached(cache.fileName)) {
                    this.activity.cacheService.setFlag(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  refreshNeeded = true;
                }
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }
      return Boolean.valueOf(refreshNeeded);
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
   * looks the state up by name with valueOf, which throws on an unknown name. Each state updates
   * the buttons, blink and progress in its own way, and the list is redrawn afterwards.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.beldevik.myapp.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.beldevik.myapp.extra.STATE");
        intent.getIntExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
        AudioService.State playbackState = AudioService.State.valueOf(stateName);
        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            // On stop the title is cleared, unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.beldevik.myapp.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          // A missing extra seeks the bar to 0.
          int seekPosition = intent.getIntExtra("com.beldevik.myapp.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.beldevik.myapp.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, new text is replaced by ""
        // whenever the current status is anything but no_track.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else if ("com.beldevik.myapp.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.beldevik.myapp.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.beldevik.myapp.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Errors are shown in the title line; a missing message leaves the title unchanged.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is decided against the old playlist before it is replaced. It is also true
        // when the service holds no playlist, and in both cases the service is handed the new
        // instance below.
        boolean samePlaylist = Audio524441.this.audioService != null && (Audio524441.this.audioService.getPlaylist() == null || Audio524441.this.audioService.getPlaylist().isSamePlaylist(Audio524441.this.playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist playlist = Audio524441_PlaylistManager.getPlaylist();
        if (playlist != null) {
          // The stored shuffle and repeat modes are applied to the new playlist, overriding
          // whatever it carried. It is then synced with the service, shown, and saved back to the
          // manager's file.
          Audio524441.this.playlist = playlist;
          Audio524441.this.playlist.repeatMode = repeat;
          Audio524441.this.playlist.shuffleMode = shuffle;
          syncServicePlaylist(Audio524441.this.playlist);

          updateAdapter();
          updateIndicators();
          savePlaylist();

          if (samePlaylist) {
            Audio524441.this.audioService.setPlaylist(Audio524441.this.playlist);
            Audio524441.this.audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          if (Audio524441.this.audioService != null && isPlayingCurrentPlaylist()
              && Audio524441.this.audioService.getState() == AudioService.State.Paused) {
            startBlink();
          }
        }
      } else if ("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist exists, so the track arrays are expanded again.
        expandPlaylist();
      } else if ("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same install steps as PLAYLIST_LOADED, without saving and without redrawing the playback
        // UI. The refresh icon is hidden even when no playlist came back.
        boolean samePlaylist = Audio524441.this.audioService != null && (Audio524441.this.audioService.getPlaylist() == null || Audio524441.this.audioService.getPlaylist().isSamePlaylist(Audio524441.this.playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist playlist = Audio524441_PlaylistManager.getPlaylist();
        if (playlist != null) {
          Audio524441.this.playlist = playlist;
          Audio524441.this.playlist.repeatMode = repeat;
          Audio524441.this.playlist.shuffleMode = shuffle;
          syncServicePlaylist(Audio524441.this.playlist);

          updateAdapter();
          updateIndicators();

          if (samePlaylist) {
            Audio524441.this.audioService.setPlaylist(Audio524441.this.playlist);
            Audio524441.this.audioService.startPosition = 0;
          }
        }
        hideRefreshIcon();
      } else if ("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.beldevik.myapp.Audio524441.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws on a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING changes the UI: it hides the refresh icon.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshIcon();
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
}
