/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one intent at a time on the IntentService worker thread. Results go out as local broadcasts, and
 * each step's status is also stored in SharedPreferences so other components can query it through
 * the static helpers. The static lastPlaylist carries a playlist between jobs: a fresh load or an
 * expansion replaces it, and expand and save read it, so a load or setLastPlaylist must come
 * first. Cancel requests arrive on the main thread through onStartCommand and flag the file or
 * builder that the worker is using.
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
import java.util.concurrent.TimeUnit;

public class Audio524561_PlaylistManager extends IntentService {
    /**
     * Both the action names and the broadcast names start with this prefix, which getActionPrefix
     * exposes to receivers.
     */
    private static final String ACTION_PREFIX = "com.beldevik.myapp.Audio524561.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.beldevik.myapp.Audio524561.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Extra keys use this separate prefix, which has no Audio524561 segment, so senders and
     * receivers must use these exact constants.
     */
    private static final String PREFIX = "com.beldevik.myapp.PlaylistManager.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The one playlist handed between jobs; being static, it outlives a single service instance
     * within the process.
     */
    private static Playlist lastPlaylist;


    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by a cancel request and never cleared, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so that cancel and onDestroy can reach whichever file or builder the worker
     * is using at that moment.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;


    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public Audio524561_PlaylistManager() {
        super("Audio524561_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {              // don't cancel write in progress
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status is, unlike the file above.
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued, so
                // onDestroy follows.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent; createLoadIntent sends 0, which
                // loadPlaylist treats as accepting any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1));              // how old is too old if it exists?
                // A null filename leads to an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so even a playlist that
                    // loaded is dropped, and lastPlaylist keeps its old value.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist changes only on a fresh load; stale, missing or
                                // failed files leave it as it was.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Here the status extra holds whatever loadPlaylist stored: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static field is read once into a local, so a concurrent setLastPlaylist
                // cannot change the playlist during expansion.
                Playlist p = lastPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = p.id;
                // All four resource ids come from extras; any that is absent becomes 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only for a non-empty filename with the flag set. For example, a
                // null filename with the flag true still sets wantToSave, and savePlaylist then
                // reports ERROR_SAVING.
                boolean wantToSave = false;
                if ("".equals(filename)) {
                    wantToSave = false;
                } else {
                    wantToSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources rsrc = getResources();
                    if (rsrc != null) {
                        // Only the tracks come from the resource arrays; the id, name, source,
                        // shuffle mode, repeat mode and owner class are copied from the current
                        // playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (playlistBuilder != null) {
                            String[] files = rsrc.getStringArray(filesResId);
                            String[] titles = rsrc.getStringArray(titlesResId);
                            String[] descriptions = rsrc.getStringArray(descriptionsResId);
                            String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                            playlistBuilder.source = p.source;
                            playlistBuilder.shuffleMode = p.shuffleMode;
                            playlistBuilder.repeatMode = p.repeatMode;
                            playlistBuilder.ownerClass = p.ownerClass;
                            expandedPlaylist = playlistBuilder.setTracks(files,
                                    titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from the main thread during setTracks or build shows up here, and it
                // wins over any result that was built.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with expandedPlaylist, not with the playlist as it was
                        // before expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE action
                            // writes the expanded version.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (wantToSave) {
                            // The status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, so listeners get a saved or error broadcast after the
                            // expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work so that onDestroy leaves a running write alone;
                // savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
        }
    }


    /**
     * Returns a playlist only when the file loads and is fresh enough; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist p = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the time of the request. With maxAge at one day (86,400,000
                // ms), a file modified two days earlier has an age of 172,800,000 ms and becomes
                // STALE. A negative age from a future timestamp is also STALE unless maxAge is
                // zero or less.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = currentTime - playlistFile.lastModified;
                    if (maxAgeMilliseconds <= 0 || // zero or negative means any age is accepted
                            (age >= 0 && age <= maxAgeMilliseconds)) {
                        p = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about fresh loads.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load-side file so that a cancel request now reaches the write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Writes the field and then commits to preferences synchronously on the worker thread, so
     * getStatus in other components sees the change before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_KEY, status.name());
                ed.commit();
            }
        }
    }


    /**
     * Reads only the stored value, so it shows the last status written by any instance, even after
     * the service has stopped, and UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Stays true until the next setStatus call replaces the stored EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Lets callers tell whether a load or an expansion is in progress before starting another that
     * would replace lastPlaylist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    /**
     * Lets callers tell whether a save or an expansion is in progress, since an expansion can end
     * with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    /**
     * Sets the maximum age to 0, so a playlist loaded through this intent is accepted however old
     * its file is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio524561_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /**
     * The status extra comes from the field, so callers must call setStatus before this; null
     * filename and id values are left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Broadcast actions begin with this prefix too, so receivers can build their intent filters
     * from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
