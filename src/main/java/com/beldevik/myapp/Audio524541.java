/*
 * Runs an audio playlist screen. It binds to a playback service and a cache service, mirrors the
 * playback state into a seek bar, time labels, a title and play/pause buttons, and lists the
 * tracks in a RecyclerView through PlaylistAdapter. A fixed playlist is built from resource arrays
 * in onCreate. An expandable one is loaded, expanded and saved through
 * Audio524541_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Bindings, receivers and a background cache sync are set up in onStart
 * and torn down in onStop, while long-press actions pass through permission prompts before a track
 * goes to SetRingtoneService.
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
 * Serves as the click listener for the player buttons and as both the item-click and the
 * context-menu listener for PlaylistAdapter, so refreshPlaylistView hands this same object to the
 * adapter in several roles.
 */
public class Audio524541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;

	/**
	 * Last text passed to setTitleText. It is saved across recreation, and it is compared with the
	 * no_track string to decide whether the service's now-playing text or a blank title may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set from bindService's return value in onStart, before the connection callback arrives, and
	 * read by onStop to decide whether to unbind the cache service.
	 */
	private boolean cacheServiceBound;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. It stays null until that dialog has
	 * been created, so onPrepareDialog and onSaveInstanceState check it before looking up child
	 * views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info scroll view. It is captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. onTrackInfoCompleted fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides any section whose text
	 * is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3. It is set by the context menu before
	 * showDialog(3), parcelled across recreation, and cleared when the fetch completes or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, kept so that the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewUrl with a live stream's URI. When the two are equal, onPrepareDialog skips
	 * the network fetch and completes with an empty result.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track list comes from the playlist manager rather than straight from resources.
	 * Playlist.isExpandable decides it, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when showRefreshSpinner runs before the refresh menu item exists, so that
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible. Its OK and cancel handlers clear it, and
	 * onCreate uses it to request a playlist load with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Background color from the toolbar swatch, also painted onto the music controls bar.
	 */
	private int toolbarColor;

	private CacheServiceConnection cacheConnectionState;

	/**
	 * Resource id of the app name, used by the share text fallback. A value of -1 means it is not
	 * resolved yet, so onCreate looks it up only once.
	 */
	private int appNameResId = -1;

	/**
	 * The playlist this screen shows. It can be replaced by the service's own instance when
	 * isSamePlaylist matches, or by the manager's loaded or expanded copy, so code should re-read
	 * this field rather than keep an older reference.
	 */
	private Playlist playlist;

	/**
	 * Playback service taken from the binder. It is null before the first connection and after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Color for the main controls and labels. applyThemeColors recomputes it.
	 */
	private int accentColor = -536870913;
	/**
	 * Color for the shuffle and repeat indicators in their inactive states. applyThemeColors
	 * derives it from the accent.
	 */
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding marks a bind request in
	 * flight, so that onStart and playTrack don't bind a second time, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the long-press menu entries and the toolbar share action. All start enabled,
	 * and no code in this class turns them off.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Phase of the paused-time blink. The blink runnable shows the time label when this is true,
	 * hides it when false, and then flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Handler created with the activity. Metadata results and dialog removal are posted to it so
	 * they run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is used once,
	 * by onServiceConnected or refreshPlaylistView (whichever first finds both playlist and
	 * service), and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Starts the service on the track at position, after giving the service this screen's
	 * playlist. The item is looked up through the adapter, so nothing is started when there is no
	 * adapter or no item at that position. The play intent carries the index; if the service isn't
	 * bound yet, the same intent is used to bind it, otherwise the controls are refreshed at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The playlist's index moves even when the adapter lookup below returns early.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null? adapter.getItem(position) : null);
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent  = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updatePlayerControls replace the title
			// with the service's now-playing text, because that method tests titleView == null
			// first.
			titleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * One reused toast, so that rapid messages replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Copies the service's position into the seek bar and the current-time label, then reposts
	 * itself every 1000 ms while the service reports playing. Once playback stops the chain ends
	 * until updatePlayerControls posts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 means none is available. The bar receives the raw value and the
				// label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				//Run every second if the service is playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Binding callbacks for the playback service. On connect it stores the service, refreshes the
	 * controls and reconciles the two playlists. If the service holds a non-empty playlist that
	 * isSamePlaylist matches, the activity adopts the service's instance; if the service holds an
	 * empty or missing playlist, the activity's playlist is pushed to it. Any pending auto-play
	 * runs last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlayerControls();

			// A paused service that is playing this playlist restarts the blink, so the time label
			// flashes.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList) == true) {
						// Adopting the service's instance keeps its current index and order in the
						// list that this screen shows.
						playlist = serviceList;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent takes priority over the generic
				// pending flag. Both are cleared so that a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay == true) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Cache service callbacks. On connect it points the service at audio_cache.dat, merges in this
	 * screen's own cache file, and then starts a CacheSyncTask that reconciles each track's cache
	 * entry with the disk and with playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio524541_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio524541.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheConnectionState is cleared along with the bound flag.
			cacheServiceBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Flips the current-time label between visible and invisible on each tick, so the time flashes
	 * while paused. hideBlink stops it and forces the label visible, so the label is not left
	 * hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio524541_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the click listeners, sets up the list and restores saved state.
	 * It then gets a playlist in one of three ways: load it through the manager, build it from
	 * resources, or wait while the manager is busy. Manager answers arrive later through
	 * PlaylistManagerReceiver, which is registered only in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio524541_activity_title);

		// The controls stub gets its layout here. If inflation yields no view, the stub is hidden
		// so no blank area remains.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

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

		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that changes to the items don't resize the list itself,
		// which avoids a full relayout on each change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		boolean needTrackInfo = false;

		// These fields must be restored before the playlist branch below, because showingTrackInfo
		// and pendingItem choose the load age there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A default of -1 means the intent asked for no auto-play track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// With the manager idle, an expandable playlist is loaded from the saved file. A fixed
		// one is built directly from the resource arrays.
		if (Audio524541_PlaylistManager.isBusyLoading(this) == false) {
			// Done only while the manager is idle; a busy manager keeps the restored flags
			// instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio524541_track_types, R.array.Audio524541_track_files);

			if (playlistExpandable == true) {
				needRefreshAction = true;
				// The saved file may be up to one day old (60 × 60 × 24 × 1000 = 86,400,000 ms).
				// When a track info dialog is showing or pending, 0 is passed instead.
				long maxAgeMs = (showingTrackInfo || needTrackInfo? 0 : 60 * 60 * 24 * 1000);
				loadPlaylist(maxAgeMs);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used by expandPlaylist, so a playlist built here and one
				// from the manager carry the same id.
				builder.id = "Audio524541/playlist_964923_647135_524541";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio524541_track_files,
						R.array.Audio524541_track_titles,
						R.array.Audio524541_track_descriptions,
						R.array.Audio524541_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				// Shuffle and repeat come from preferences, so the list starts with the user's
				// last choices.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = this.getClass().getName();

				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, only a fresh start works out expandability; after
			// recreation the restored flags already hold it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio524541_track_types, R.array.Audio524541_track_files);
				needRefreshAction = playlistExpandable;
			}

			// During an expansion the spinner is requested now. PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING broadcast hides it.
			if (Audio524541_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, (LinearLayout)layout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Passing -1 makes applyThemeColors take the accent from the toolbar theme.
		// onToolbarSwatchReady may call it again later with a real color.
		applyThemeColors(-1);
	}

	/**
	 * Sets accentColor from the argument, or from the toolbar theme's text color when the argument
	 * is -1, then derives secondaryColor and tints the controls. Play, pause, prev, next, the
	 * title and both time labels take the accent; the shuffle and repeat indicators take the
	 * secondary color. If the theme attribute resolves to 0, the previous accent stays and
	 * secondaryColor equals it. An opaque white argument is -1 as an int, so it also takes the
	 * theme path.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyles(this, toolbarTheme));
			}
		}
		else {
			accentColor = color;
		}

		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeContext = ThemeUtils.obtainStyles(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, accentColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * A bg of -1 leaves the controls background unchanged. fg is passed straight through, so an fg
	 * of -1 falls back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		if (bg != -1) {
			toolbarColor = bg;

			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fg);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat choices live in this named shared preferences file. List position and
	 * player state go to the separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.beldevik.myapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Looks up the seek bar again and syncs every control with the service. When the service is
	 * playing this playlist and has a track, max becomes the duration, progress and labels follow
	 * the position, and the once-a-second updater starts if playing. Otherwise the controls reset
	 * to 0:00 with the no_track title, and the blink stops. The seek-bar listener is attached
	 * again on each call.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when the title view is not
					// cached yet, no status is set, or the status is the no_track placeholder.
					// This lets an error message from the receiver survive a refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTitleText(nowPlaying);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 rather than a formatted negative time.
					if (duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						setTotalTimeText(totalTime);
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The updater and the receivers call setProgress
						// with fromUser false, so they don't feed back into seekTo. When this
						// playlist isn't the one playing, the label still follows the drag but
						// nothing seeks.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							String currentTime = TimeFormatter.format(progress);
							setCurrentTimeText(currentTime);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When this playlist is not the one playing, the controls reset and the list
				// redraws its rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText(getString(R.string.no_track));

				hideBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator, stores the mode
	 * name under REPEAT_MODE with a synchronous commit, and shows the toast text when it is not
	 * empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling each one for
	 * SHUFFLE. The service's copy is shuffled only if its order no longer matches the activity's
	 * freshly shuffled list, so a list both sides share is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key that getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing was saved. Enum valueOf returns a constant
	 * or throws, so the playlist, service and OFF fallbacks below run only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing was saved. As in getRepeatMode,
	 * the fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
	 * together with the playlist's player state name and current index. refreshPlaylistView
	 * scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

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
	 * Binds both services and registers the three local receivers, each guarded so that a second
	 * call without onStop doesn't duplicate them, then refreshes the controls. Broadcasts sent
	 * while the screen is stopped are missed; onRestart and onServiceConnected catch up instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;

			// bindService does not deliver this intent to onStartCommand. BIND_AUTO_CREATE creates
			// the service if it isn't running.
			Intent intent  = new Intent("com.beldevik.myapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false) {
			// A false return leaves the flag false, so the next onStart tries to bind again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Service broadcasts that AudioServiceReceiver tells apart by action.
			IntentFilter filter = new IntentFilter("com.beldevik.myapp.broadcast.STATE_CHANGED");
			filter.addAction("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldevik.myapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldevik.myapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldevik.myapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldevik.myapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Manager results for this screen's playlist, handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * When an expandable playlist's screen comes back from stopped, the manager's status decides
	 * what to do. EXPANDED calls expandPlaylist; SAVED reloads the file with a one-day maximum
	 * age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// The ad helper is reset whenever the screen comes back with an expandable playlist.
			AdHelper.reset();

			PlaylistStatus status = Audio524541_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMs = 60 * 60 * 24 * 1000;
				loadPlaylist(maxAgeMs);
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
	 * The list position is saved on every pause, so refreshPlaylistView can restore it.
	 * retainingInstance, set by onRetainCustomNonConfigurationInstance, is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		View layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, (LinearLayout)layout);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops the cached title and seek bar
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && Audio524541_PlaylistManager.isBusySaving(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Checking serviceBinding too covers a bind that was requested but never connected.
		if (serviceBound == true || serviceBinding == true) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound == true) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these views makes the next update look them up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the pending item and the service reference
		// before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves, under the keys onCreate reads back, the dialog, title and menu state. The scroll
	 * offset is taken from the dialog's scroll view only while the dialog is showing; otherwise
	 * the key is absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo == true && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and to save
	 * the result to the JSON file. A playlist with this screen's id and modes, but no tracks
	 * added, is handed over first through setCurrentPlaylist. The result arrives as
	 * PLAYLIST_EXPANDED, which hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent  = new Intent("com.beldevik.myapp.Audio524541.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio524541_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio524541/playlist_964923_647135_524541";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();

		Audio524541_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524541_track_files);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524541_track_titles);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524541_track_descriptions);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524541_track_types);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524541_playlist.json");
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
	 * scrolls to the saved listIndex and runs any pending auto-play. The flags are cleared even
	 * when nothing is played.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			// Attempting to refresh before we've actually created the view.
			return;
		}

		PlaylistAdapter adapter = null;

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524541);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always qualifies and a paused one
				// only on another playlist. For example, a service paused on this same playlist
				// has isStopped false and samePlaylist true, so the paused track is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				if (pendingAutoPlay == false) {
					// With no request pending there is nothing to clear, so it returns here.
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Request to play the first track once both playlist and service are ready. onCreate resets
	 * it; onServiceConnected and refreshPlaylistView act on it and clear it.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Inflates the options, makes share an always-visible action or removes it, and keeps the
	 * refresh item only when needRefreshAction is set. Keeping refreshMenuItem lets
	 * showRefreshSpinner expand it; a spinner requested earlier through startProgressWhenReady is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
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

		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, it checks the submenu entries that match the stored modes.
	 * SEQUENTIAL maps to shuffle off and any other shuffle mode to on. ONE_TRACK and ALL_TRACKS
	 * map to their own repeat entries, and every other mode to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = submenu.findItem(id);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;

				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				menuItem = submenu.findItem(id);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when isSamePlaylist says the service's playlist matches this screen's playlist; false
	 * when either one is missing. AudioServiceReceiver ignores all broadcasts while this is false.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			Playlist playerList = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(playerList);
		}

		return playing;
	}

	/**
	 * Permission request codes, one per sound type. requestStoragePermission and
	 * onRequestPermissionsResult map each code to its RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_ALARM = 3;

	/**
	 * Remembered across the asynchronous permission and settings prompts, with -1 meaning nothing
	 * pending. Each path that ends a request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Handles share, shuffle, repeat, stop, refresh and go-to-current. Items not marked handled
	 * fall through to the base class, including the two shuffle items, which never set handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Share text prefers the service's now-playing text, with the track URI appended after
			// a space when the item has a web URI. Otherwise it uses the playlist's current item,
			// and with neither it falls back to listening_to with the app name. For example,
			// now-playing "Song" and URI u give listening_to("Song") followed by " " and u.
			String sharedText = "";

			if (audioService != null && audioService.hasTrack() == true) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebUri()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sharedText = getNowPlayingText(playlist.getCurrentItem());
			}

			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a playlist. Without one, handled stays false and the base class
			// sees the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so the rebuilt list can scroll back to
			// it.
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		default:
			break;
		}

		if (handled != true) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the long-press menu for a valid row. Each entry uses the row position as its item id
	 * and a group id to name the action, which onContextItemSelected reads back: 6 for track info,
	 * and Menu.FIRST to Menu.FIRST + 3 (1 to 4) for ringtone, notification, alarm and share. The
	 * ringtone entry appears only when hasTelephony is true.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position) == true) {
			AudioItem item = playlist.getItem(position);
			String text;
			if (item != null) {
				text = item.title;
				menu.setHeaderTitle(text);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				text = getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(text);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the action from the group id and the row from the item id. Sound entries check
	 * write-settings access first and then storage permission. Groups 11 to 19 act on the row's
	 * cache state or playback. Any known group returns true, even when its guards let nothing
	 * happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 did not come from populateContextMenu's row-keyed entries, so the base
		// class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
					// fetch for pendingItem.
					showDialog(3);
				}
			}
			break;

		case Menu.FIRST:
			if (ringtoneMenuEnabled) {
				// Write-settings access comes first. Without it, requestWriteSettingsPermission
				// sends the user to the system screen, and onActivityResult continues with
				// storage.
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_RINGTONE, position);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_RINGTONE, position);
				}
			}
			break;
		case Menu.FIRST + 1:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
				}
			}
			break;
		case Menu.FIRST + 2:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_ALARM, position);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_ALARM, position);
				}
			}
			break;
		case Menu.FIRST + 3:
			if (shareMenuEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// An empty text means the item has neither a title nor a URI, so the
						// app-name message is shared instead.
						String sharedText = getNowPlayingText(audioItem);

						if (sharedText.length() == 0) {
							sharedText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					}
					else {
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
		// Downloads a remote, non-live track and plays it afterwards. A PLAY intent carries the
		// row, playlist id, manager prefix, title and a pending intent that reloads the saved
		// JSON; it is wrapped in a PendingIntent that the cache service fires after the download.
		// Each PendingIntent gets a fresh code from RequestCodes.next, so the system doesn't treat
		// them as one reused PendingIntent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();

					Playlist audioPlaylist = playlist;
					String audioTitle = audioItem.title;

					Intent playbackIntent = new Intent("com.beldevik.myapp.audio.action.PLAY", null, Audio524541.this, AudioService.class);
					playbackIntent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", position);
					playbackIntent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);

					if (audioPlaylist != null) {
						playbackIntent.putExtra("com.beldevik.myapp.extra.PLAYLIST_ID", audioPlaylist.id);
					}

					playbackIntent.putExtra("com.beldevik.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio524541_PlaylistManager.getActionPrefix());

					if (audioTitle != null && audioTitle.isEmpty() == false) {
						playbackIntent.putExtra("com.beldevik.myapp.extra.TITLE", audioTitle);
					}

					Intent loadingIntent = Audio524541_PlaylistManager.createLoadIntent(this, "Audio524541_playlist.json");
					playbackIntent.putExtra("com.beldevik.myapp.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadingIntent, 0));

					PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
					if (playbackPendingIntent != null) {
						// With the cache service bound, the download starts by a direct call.
						// Otherwise a DOWNLOAD intent carries the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playbackPendingIntent);
						}
						else {
							Intent cacheIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY_INTENT", playbackPendingIntent);
							startService(cacheIntent);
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
		// Queues a download of a remote, non-live track without autoplay, by direct call when
		// bound or by intent when not.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.beldevik.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.beldevik.myapp.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent path.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause applies only when this row is the current track of the playlist the service is
			// playing.
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (samePlaylist == true) {
					if (playlist.isCurrentIndex(position) == true) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio524541.this, audioService.getClass()));
					}
				}
			}
			break;
		case 17:
			// Stop follows the same rule as pause: only for the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (samePlaylist == true) {
					if (playlist.isCurrentIndex(position) == true) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Audio524541.this, audioService.getClass()));
					}
				}
			}
			break;
		// Resets saved progress to 0. On the current playing track it also seeks the player to 0;
		// for other rows it only clears the cached progress. The list redraws when anything
		// changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (samePlaylist == true && playlist.isCurrentIndex(position) == true) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}

					refresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					refresh = true;
				}

				if (refresh == true) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the row's cached file, through the bound service or by a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.beldevik.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.beldevik.myapp.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request and row, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale
	 * dialog first when the platform says to. When the permission is already granted, it acts at
	 * once by switching on pendingRequestCode, which this call just set, and then clears the
	 * pending pair. A grant from the prompt continues in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio524541.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio524541.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads pendingRequestCode at click time, so a request made
									// while the dialog is open replaces the one sent here.
									ActivityCompat.requestPermissions(Audio524541.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(Audio524541.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
		else {
			// Permission has already been granted
			switch (pendingRequestCode) {
				case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_ALARM:
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; only
	 * BUTTON_POSITIVE goes ahead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(Audio524541.this);
		AlertDialog dialog = builder.setMessage(msg).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create();

		dialog.show();
	}

	/**
	 * Acts only when the first result is a grant; an empty results array counts as a denial. The
	 * pending pair is cleared for every code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

		case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;

		case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;

		case PERMISSION_REQUEST_WRITING_EXTERNAL_STORAGE_FOR_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen. onActivityResult recognises the return by
	 * it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Explains the need, then opens the system write-settings screen for this app's package. The
	 * flow resumes in onActivityResult, which checks access again and moves on to the storage
	 * permission with the remembered request and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.beldevik.myapp"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled here. A refusal clears the pending request; a
		// grant with a complete pending pair continues with storage.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as telephony present. PHONE_TYPE_NONE means no
		// phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid and
	 * has an item, the item is not a live stream, and that telephony is present for ringtones.
	 * Each failure shows its own toast and returns. On success SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAudioAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(R.string.alarm_sound);
	}

	/**
	 * Adds any artist, album and year to the title in parentheses, joined by ", ". For web URIs it
	 * appends the URI after a space, then wraps the result in listening_to. For example, title A,
	 * album B, year C and no artist give "A (B, C)". Without a title the URI alone is used; with
	 * neither, "" is returned unwrapped, which callers test to choose the app-name fallback.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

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
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				text = item.hasWebUri()? (title.length() > 0? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * track info fields and shows dialog 2. With metadata, the title gets the stream's title after
	 * a blank line, and the status block lists online state, listeners, peak, maximum and bitrate,
	 * one per line. Artist, album and year are set to "" on every call, so those sections stay
	 * hidden.
	 */
	void onTrackInfoCompleted(final AudioItem item, final PlaylistResult metadata) {
		metadataTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// empty() is compared by reference, so only that exact instance counts as no
					// metadata.
					if (metadata != null && metadata != PlaylistResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A serverStatus of 0 reads as offline; any other value reads as online.
						String shoutcastText = getString(metadata.serverStatus != 0? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = shoutcastText;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * Creates the two managed dialogs. Dialog 2 shows track info in an inflated view that
	 * onPrepareDialog fills on each show, and its OK and cancel both clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(Audio524541.this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(Audio524541.this)).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		case 3:
			{
				ProgressDialog pd = new ProgressDialog(Audio524541.this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;
							// removeDialog drops the cached dialog, so the next showDialog(3)
							// builds it again and runs onPrepareDialog with the new pendingItem.
							removeDialog(3);
						}
					}
				});
				dialog = pd;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, so dialog 2 always shows the current fields; each section shows
	 * its heading, rule and text only when its string is non-empty. For dialog 3 it starts the
	 * fetch that fits pendingItem: StreamMetadataTask for a live stream with a new URL,
	 * AssetFetchTask for an asset file, and RemoteInfoTask for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posting puts off the scroll until the new text has been laid out,
							// since before layout there is no height to scroll into.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				// A live stream whose URL equals lastBadHtml skips the fetch and completes with an
				// empty result.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;

						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(final PlaylistResult metadata) {
								onTrackInfoCompleted(item, metadata);
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						onTrackInfoCompleted(item, PlaylistResult.empty());
					}
				}
				else {
					pendingItem = item;

					StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(final PlaylistResult metadata) {
							onTrackInfoCompleted(item, metadata);
						}
					};

					if (item.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(listener);
						metadataTask = task;
						try {
							String filename = item.uri;
							String folderName = playlist.folder;

							// Asset files sit under the playlist's folder when one is set. For
							// example, folder a and file b.mp3 open a/b.mp3.
							if (folderName != null && "".equals(folderName) == false) {
								filename = folderName + "/" + filename;
							}

							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoCompleted(item, PlaylistResult.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item, as after a cancel, the progress dialog is removed on a
				// later turn of the main loop.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Background pass that makes each playlist entry's cache record agree with the disk and with
	 * playback. A pinned entry is unpinned when caching is off or its file is missing; a
	 * DOWNLOADED entry is pinned if its file exists and reset to NONE otherwise. With a service
	 * bound, it also queues QUEUED downloads again when auto-download is on, stops PLAYING or
	 * STREAMING entries that aren't the current track, and marks the current track PLAYING,
	 * STREAMING or PAUSED. The result says whether the list must redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. The worker thread reads the activity's
		 * playlist and services through it.
		 */
		Audio524541 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a task cancelled in onStop doesn't redraw.
			boolean dataSetUpdated = ((Boolean)result).booleanValue();

			if (isCancelled() == false && dataSetUpdated == true && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataSetUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() becomes the current
					// item. Its match result never matters then, because both later uses also test
					// playingPlaylist.
					AudioItem audioItem = (playingPlaylist == true? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Checking isCancelled on each item lets onStop end a long pass early.
					for(int i = 0, count = activity.playlist.size(); i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							boolean matchingCurrentTrack = item.matches(audioItem);

							if (activity.audioCacheService.isInCache(trackId) == true) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

								if (cacheItem.cached) {
									// A pin holds only if caching is enabled and the named file
									// exists at the service's path.
									boolean cached = (autoCache == true && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()));
									if (!cached) {
										// Set item to not pinned
										activity.audioCacheService.setFlag(trackId, false);
										dataSetUpdated = true;
									}
								}
								else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cached = (autoCache == true && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()));
										if (cached) {
											// Set item to pinned
											activity.audioCacheService.setFlag(trackId, true);
										}
										else {
											// Clear the status when the cached file is missing
											activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.NONE);
										}
										dataSetUpdated = true;
									}
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// QUEUED entries are handed back to the download queue only for
								// remote, non-live tracks.
								if (autoDownload == true && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else {
									if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
										// Stop items that are not the current track of the playing playlist
										if (playingPlaylist == false || matchingCurrentTrack == false) {
											activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.STOPPED);
											dataSetUpdated = true;
										}
									}
								}
							}

							// The current track's status is overwritten from the live service
							// state; a stopped service leaves it as is.
							if (playingPlaylist == true && matchingCurrentTrack == true) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.PLAYING);
									}
									dataSetUpdated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.PAUSED);
									dataSetUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the disk checks run, and playback statuses
					// are left untouched.
					for(int i = 0, count = activity.playlist.size(); i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							if (activity.audioCacheService.isInCache(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

								if (cacheItem.cached) {
									boolean pinned = (autoCache == true && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) == true));
									if (pinned == false) {
										activity.audioCacheService.setFlag(trackId, false);
										dataSetUpdated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cached = (autoCache == true && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()));
									if (cached) {
										// Set item to pinned
										activity.audioCacheService.setFlag(trackId, true);
									}
									else {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheStatus.NONE);
									}
									dataSetUpdated = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService acs = activity.audioCacheService;
				}
			}

			return new Boolean(dataSetUpdated);
		}
	}

	private CacheSyncTask cacheSyncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService result actions and removed in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beldevik.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.beldevik.myapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Keeps the service's current track and state when the service plays the same playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one simply replaces it. If the service's
		// playlist doesn't match the current one and isSamePlaylist doesn't match the new one
		// either, it returns and the service keeps its list. Otherwise, when needed, the new
		// list's current index is moved to the service's current item, and the new list takes the
		// service's player state and becomes the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}

					int pos = servicePlaylist.getCurrentIndex();
					// If the service's list still holds its current item at its index, that index
					// is kept, e.g. 3 stays 3. Otherwise the item is searched for in the new list,
					// first by item and then by URI, and -1 leaves the new list's index unchanged.
					if (pos == -1 || (AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()) == false)) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							pos = -1;
						}
					}

					// Only if found in servicePlaylist do we change the current track
					// in the merged playlist
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both modes are read from preferences, not from the playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
	 * stamp the stored modes on it, merge it with the service's state and redraw. LOADED also
	 * saves the file back and refreshes the controls and the blink, while EXPANDED hides the
	 * spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist receivedPlaylist;

				// Decided before playlist is replaced. The service gets the new list only if it
				// had no playlist or was playing the old one, so a different playlist the service
				// is playing is left alone.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				receivedPlaylist = Audio524541_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist receivedPlaylist = Audio524541_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.beldevik.myapp.Audio524541.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only an expansion error changes the UI, by stopping the spinner.
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Mirrors service broadcasts into the controls, but only while the service is playing this
	 * screen's playlist. STATE_CHANGED sets the buttons, title, seek bar and blink by state and
	 * redraws the list. POSITION_CHANGED moves the bar and the label. NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist() == false) {
				return;
			}

			if ("com.beldevik.myapp.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.beldevik.myapp.extra.STATE");
				intent.getIntExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);

				switch (AudioService.State.valueOf(playerState)) {
					// Preparing shows the new title, resets the position to 0:00 and already shows
					// the pause button before playback begins.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTitleText(trackTitle);
						}
						updatePlayPauseButtons(true);
						hideBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						hideBlink();
						break;
					case Stopped:
						// The seek bar may have been dropped by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideBlink();

						// On stop the title is blanked, unless it already reads no_track.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTitleText("");
						}

						break;
					case Paused:
						// Paused shows the play button and starts the blink on the time label.
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.beldevik.myapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.beldevik.myapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String currentTime = TimeFormatter.format(progress);
					setCurrentTimeText(currentTime);
				}
			}
			else if ("com.beldevik.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.beldevik.myapp.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other title that
				// isn't the placeholder is replaced by a blank rather than the new text, as in the
				// Stopped branch.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						trackTitle = "";
					}
				}

				setTitleText(trackTitle);
			}
			else if ("com.beldevik.myapp.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.beldevik.myapp.broadcast.ERROR".equals(action)) {
				String trackTitle = intent.getStringExtra("com.beldevik.myapp.extra.ERROR_MESSAGE");
				if (trackTitle != null) {
					setTitleText(trackTitle);
				}
			}
		}
	}

	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Play gives the playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go through the service when it is playing this playlist; otherwise
	 * they only move the playlist's index and redraw. Shuffle toggles, and repeat cycles OFF →
	 * ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent  = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.beldevik.myapp.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.beldevik.myapp.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is not playing this playlist, only the highlighted track moves
				// and nothing starts playing.
				if (isPlayingPlaylist() == true) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist() == true) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				String toastText = "";

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				}
				else {
					toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toastText;

				switch (repeatMode) {
				case OFF:
					toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				case ONE_TRACK:
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				case ALL_TRACKS:
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Creates the toast once and then only changes its text; null or empty messages show nothing.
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

	MenuItem refreshMenuItem;

	/**
	 * Expands the refresh item's action view as a spinner. Before the menu exists, it records the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a spinner that was requested and then
	 * cancelled isn't started later.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to load the saved JSON, passing maxAgeMs. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.beldevik.myapp.Audio524541.PlaylistManager.action.LOAD", null, Audio524541.this, Audio524541_PlaylistManager.class);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524541_playlist.json");
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.beldevik.myapp.Audio524541.PlaylistManager.action.SAVE", null, Audio524541.this, Audio524541_PlaylistManager.class);
		intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", "Audio524541_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is filled
		// before the service is started.
		Audio524541_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause replaces play only when playing is true and the service is on this playlist. After
	 * each call exactly one of the two buttons is visible, for each button found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current image and tints it with the accent. SEQUENTIAL and any other mode
	 * reset the shuffle image and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
			case SHUFFLE:
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary color. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				iv.setColorFilter(primaryColor);
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setTotalTimeText(String time) {
		// The label is looked up once and cached; onStop doesn't clear this cache.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTitleText(String text) {
		// statusText is updated even when no view is found, so saved state and the title checks
		// stay consistent.
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	void hideBlink() {
		// Nothing happens until the time label has been looked up, because restoring it to visible
		// needs the view.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/** Pushes the track info fields into the views of the track info dialog (dialog 2). */
	static void refreshTrackInfoViews(Audio524541 activity) {
		// Arguments go in the order title, artist, album, year, stream status, description, which
		// differs from the order the fields are declared in.
		TrackInfoViews.fill(activity.trackInfoView, activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription);
	}
}
