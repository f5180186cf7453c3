/*
 * Every state change goes through setState. It copies the state into the held Playlist, broadcasts
 * STATE_CHANGED, runs the once-a-second position broadcast only while Playing, and refreshes the
 * foreground notification. A PLAY that names another playlist fires that playlist's load intent
 * and waits. The static onPlaylistLoaded reaches the running service through instance and posts
 * the loaded playlist to the handler. There adopt either starts the waiting PLAY or swaps in a
 * fresh copy of the playlist being played. When a track completes, the playlist is asked for the
 * next index, and the service stops when none is left.
 */
package com.beldevik.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the current track of the Playlist it holds through a
 * MediaPlayer. The screens bind it with the START action, drive it with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from load until onPrepared; Stopped is both the starting state and the one
     * stop and fail leave.
     */
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.beldevik.myapp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.beldevik.myapp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.beldevik.myapp.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.beldevik.myapp.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.beldevik.myapp.audio.action.NEXT";
    /**
     * Prefixes for broadcast actions and extras: BROADCAST + "STATE_CHANGED" gives
     * com.beldevik.myapp.broadcast.STATE_CHANGED.
     */
    private static final String BROADCAST = "com.beldevik.myapp.broadcast.";
    private static final String EXTRA = "com.beldevik.myapp.extra.";
    /**
     * Notification channel id, created in onCreate on Android O and later, where a foreground
     * notification needs a channel.
     */
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService instance;

    /** The position in ms the next prepared track starts at. */
    int startPosition;

    /**
     * Created in onCreate on the service's main thread; it carries the position ticks and the
     * posted adopt calls.
     */
    private Handler handler;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The screen of the playlist the current track came from; the notification opens it. */
    private String ownerClass;
    private State state = State.Stopped;
    /** A PLAY for a playlist not held yet waits for that playlist to be loaded. */
    private boolean autoPlay;
    /**
     * The playlist id and track index of the waiting PLAY; adopt reads them only while autoPlay is
     * true.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself every 1000 ms and ends once the state leaves Playing.
            if (state == State.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set under the class lock, the same lock the static synchronized methods hold, so they
        // see the new instance.
        synchronized (AudioService.class) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that no later onPlaylistLoaded posts to this service; pending ticks and
        // adopt runnables are then dropped.
        synchronized (AudioService.class) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 when no index is given, which play treats as the current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A null id, or the id already held, plays from the current playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: its manager loads it, and onPlaylistLoaded plays it.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no playlist will arrive, so the wait is
                    // dropped.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            loadCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            loadCurrent();
        }
        // The system does not restart the service after its process is killed; a new PLAY must
        // come from a screen.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers on their worker threads. */
    static synchronized void onPlaylistLoaded(final Playlist loaded) {
        // Read under the class lock; the work is posted so that adopt runs on the handler's
        // thread, not on the manager's worker thread.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /** Receives the expanded playlist. */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void adopt(Playlist loaded) {
        // A playlist matching the waiting PLAY replaces the held one and plays the requested
        // index; one that is neither awaited nor the same playlist is ignored.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            // The playing track stays current in the adopted instance.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // Only a valid index is carried over; otherwise the copy keeps its own current index.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // The copy is given the live state, since setState updates only the playlist held at
            // that moment.
            loaded.playerState = state;
            setPlaylist(loaded);
        }
    }

    /** -1 plays the current track, or the first; a paused track resumes where it was. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, a current index of -1 (nothing chosen yet) becomes 0, the first track.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track is not reloaded while one is loaded: a paused track resumes, and a
        // playing or preparing one is left alone.
        if (state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        load(index);
    }

    private void loadCurrent() {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Starts the track at index from the beginning (or from startPosition). */
    private void load(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        release();
        currentItem = item;
        // Kept per track, so the notification opens the screen the track came from even after
        // adopt swaps in a new playlist.
        ownerClass = playlist.ownerClass;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The screens receive TRACK_CHANGED first, then STATE_CHANGED with Preparing, then the new
        // now-playing title.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist's folder: folder music and uri a.mp3 open
                // music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Prepares without blocking; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and then reset, so later tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** The playlist picks the next track by its repeat mode; when it has ended, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        // If next left no current index, loadCurrent stops the service.
        loadCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped comes before ERROR, so the screens show the message rather than a blank title. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        // A pending tick is removed before a new one is posted, so at most one position loop runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Foreground with the notification while a track is loaded; it opens the playlist's screen. */
    private void updateNotification() {
        if (state == State.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        Intent open = new Intent().setClassName(this, ownerClass).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // Each call replaces the notification under the same id with the current icon and text.
        startForeground(R.id.audio_playback_notification, notification);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a PLAY still waiting for its playlist; playback goes on. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        // Any playing track that is not an asset counts as streaming here.
        return state == State.Playing && !currentItem.isAsset();
    }

    boolean hasTrack() {
        return player != null;
    }

    int getDuration() {
        // -1 while Preparing or Stopped, when the player has no usable duration.
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        // Ignored unless a prepared track is playing or paused.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(ms);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Without a playlist, the defaults OFF and SEQUENTIAL are reported.
     */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The screens use these action strings to build the intents that drive the service.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
