/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file and rejects it
 * as stale when its modification time is outside a maximum age; otherwise it hands the playlist to
 * AudioService and makes it the shared current playlist. An expand rebuilds the current playlist
 * from four string-array resources, hands the result to AudioService, replaces the current
 * playlist and can save it afterwards. A cancel request arrives on the main thread, marks the
 * active file job or builder as cancelled and stops the service, and the worker checks those marks
 * after its blocking steps. Each step's status is also stored in SharedPreferences so static
 * helpers can query progress from any context.
 */
package com.beldevik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524464_PlaylistManager extends IntentService {
    /**
     * Status of the request being handled; setStatus mirrors it to preferences, and onDestroy and
     * every error broadcast read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL request on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile; once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * File job of the latest load or save, kept in a field so a cancel or onDestroy on the main
     * thread can mark it cancelled while the worker is blocked inside it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the latest expand, kept here for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Created in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance and is reachable through the
     * static accessors; it is replaced after a successful load or expand and read by expand and
     * save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio524464_PlaylistManager() {
        super("Audio524464_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file job is left alone so destroying the service does not mark a write
        // in progress as cancelled; a load that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it for
        // onHandleIntent, so a CANCEL reaches a load or expand that is already running instead of
        // waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued, so a CANCEL also reaches onHandleIntent later, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // A missing extra means 86,400,000 ms, which is 24 hours; 0 or a negative value
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis =
                        intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even if loading
                    // returned a playlist, and the error broadcast then carries CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Broadcasts.PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(Extras.FILENAME, filename);
                            playlistLoadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // Reached when nothing was cancelled but loadPlaylist returned null, so
                        // the status extra tells receivers whether the file was NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(Extras.STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids must be supplied, because a missing one falls back to
                    // 0 and Resources.getStringArray throws for an id it cannot find.
                    final int filesResId =
                            intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                            intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Extras.FILENAME);
                    // Saving needs both the flag and a filename other than the empty string;
                    // savePlaylist also turns away a null filename, which ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building starts ends the request before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Id, name, source, shuffle, repeat and owner class are carried over,
                            // so only the tracks differ from the current playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(typesResId);
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClass = playlist.ownerClass;
                                expandedPlaylist =
                                        expander.setTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while build runs, so this
                    // is checked first, and a cancelled result is dropped even when build returned
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after AudioService has been
                            // handed the expanded one.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs on this worker thread after the broadcast, so the status
                        // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Actions.SAVE.equals(action)) {
                // Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Actions.CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is fresh
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.lastModified;
                    // For example, now 10,000 and lastModified 4,000 give an age of 6,000: with
                    // maxAgeMillis 5,000 the file is STALE, and with 0 it is accepted. A negative
                    // age, from a modification time later than now, is also stale when a limit
                    // applies.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch comes ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader while status is SAVING, which is what keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(Broadcasts.PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Extras.FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance, and the preference copy lets getStatus and its helpers read
     * progress from any context. Because commit writes synchronously, the value is stored before
     * the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(Prefs.SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Prefs.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored copy, so no service instance is needed, and gives UNKNOWN when nothing is
     * stored; valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(Prefs.SETTINGS, MODE_PRIVATE);
        if (settings != null && settings.contains(Prefs.STATUS))
            status = PlaylistStatus.valueOf(
                    settings.getString(Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a file loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio524464_PlaylistManager.Actions.LOAD,
                null, context, Audio524464_PlaylistManager.class);
        intent.putExtra(Audio524464_PlaylistManager.Extras.FILENAME, filename);
        intent.putExtra(Audio524464_PlaylistManager.Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name, so callers set the status first, as every caller here does;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcasts.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) errorIntent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Request actions share getActionPrefix, and onStartCommand and onHandleIntent match them with
     * equals, so senders must use these exact strings.
     */
    private static class Actions {
        public static final String LOAD =
                getActionPrefix() + "action.LOAD";
        public static final String EXPAND =
                getActionPrefix() + "action.EXPAND";
        public static final String SAVE =
                getActionPrefix() + "action.SAVE";
        public static final String CANCEL =
                getActionPrefix() + "action.CANCEL";
    }

    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static class Extras {
        public static final String FILENAME =
                getExtrasPrefix() + "FILENAME";
        public static final String FILES_RES_ID =
                getExtrasPrefix() + "FILES_RES_ID";
        public static final String TITLES_RES_ID =
                getExtrasPrefix() + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                getExtrasPrefix() + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                getExtrasPrefix() + "TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING =
                getExtrasPrefix() + "SAVE_AFTER_EXPANDING";
        public static final String STATUS =
                getExtrasPrefix() + "STATUS";
        public static final String PLAYLIST_ID =
                getExtrasPrefix() + "PLAYLIST_ID";
        public static final String MAX_AGE_MILLISECS =
                getExtrasPrefix() + "MAX_AGE_MILLISECS";
    }

    /**
     * Broadcast actions insert "broadcast." after the action prefix, which keeps them apart from
     * the request actions.
     */
    private static class Broadcasts {
        private static final String BROADCAST = getActionPrefix() + "broadcast.";
        public static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
        public static final String ERROR = BROADCAST + "ERROR";
    }

    /**
     * SETTINGS names the private preferences file that setStatus writes and getStatus reads, and
     * STATUS is the key inside it.
     */
    private static class Prefs {
        private static final String SETTINGS = "com.beldevik.myapp.Audio524464.PlaylistManager";
        public static final String STATUS = "STATUS";
    }

    public static String getActionPrefix() {
        return "com.beldevik.myapp.Audio524464.PlaylistManager.";
    }

    private static String getExtrasPrefix() {
        return "com.beldevik.myapp.PlaylistManager.extra.";
    }
}
