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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio524441_PlaylistManager extends IntentService {

    /**************
    *** FIELDS  ***
    **************/

    private static final String ACTION = "com.beldevik.myapp.Audio524441.PlaylistManager.";

    private static final String STATUS_PREF_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Held in a static field so it outlives any one service instance; getPlaylist() and
     * setPlaylist() share it with the rest of the app.
     */
    private static Playlist playlist;

    // This will be set to PlaylistStatus.LOADING, PlaylistStatus.EXPANDING or PlaylistStatus.SAVING
    // for the duration of that respective operation.  Once the operation completes, the status will
    // be updated to a more permanent value, like PlaylistStatus.NOT_FOUND or PlaylistStatus.FRESH
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // We expose a Cancel action for long-running tasks, so keep track of when it has been requested
    private volatile boolean cancelled;

    /**
     * Kept in fields, not locals, so onStartCommand() and onDestroy() on the main thread can
     * cancel work running on the handler thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /******************
     *** CONSTRUCTOR ***
     ******************/

    public Audio524441_PlaylistManager() {
        super("Audio524441_PlaylistManager");
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**********************
     *** OVERRIDDEN METHODS ***
     **********************/

    @Override
    public void onCreate() {
        super.onCreate();

        // retrieve a LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone, so stopping the service does not cancel the loader mid-write,
     * but any expander is still cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            // If the loader is running, request that it cancel itself
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * CANCEL is handled here rather than in onHandleIntent() because that queue runs one intent at
     * a time and would only see it after the long task finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION + "action.CANCEL").equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super, so it is queued too and later reaches
                // onHandleIntent(), which matches no action and ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is one day: 60 * 60 * 24 * 1000 = 86,400,000
                // ms. A value of 0 or below turns off the age check in loadPlaylist().
                long maxAgeMillis = intent.getLongExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000L);

                // An empty or missing filename fails at once, before a loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check comes after the load so that a cancel arriving during the read
                // still suppresses the loaded broadcast.
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);

                // Don't broadcast our result if the loading task has been cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loaded != null) {
                    broadcastLoaded(filename, loaded);
                    return;
                }

                // Reached when the load returned nothing: stale, not found, read error, or loader
                // failure. The broadcast carries the status that setStatus() last recorded.
                broadcastNotLoaded(filename);
            }
            else if ((ACTION + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured before expanding so that error and result broadcasts can name
                // the playlist that was replaced.
                String oldId = playlist.id;
                Playlist expanded = null;

                // EXPAND INTENT *MUST* INCLUDE THE RESOURCE IDS OF STRING ARRAYS
                // CONTAINING THE TRACK DATA!!
                int trackFilenamesId = intent.getIntExtra("com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int trackTitlesId = intent.getIntExtra("com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int trackDescriptionsId = intent.getIntExtra("com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Automatically save the newly-expanded playlist to the specified filename, if
                // desired
                String saveAsFilename = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME");
                boolean savePlaylist = false;
                // A missing filename extra (null) passes this test; savePlaylist() rejects it
                // later.
                if (!"".equals(saveAsFilename)) {
                    savePlaylist = intent.getBooleanExtra("com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Don't begin expanding if the expanding task has been cancelled.  We'll need to
                // skip this expanding (and possible saving) stuff and just broadcast that the
                // task was cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            // Retrieve the string arrays containing data for every track in
                            // the playlist
                            String[] trackFilenames = res.getStringArray(trackFilenamesId);
                            String[] trackTitles = res.getStringArray(trackTitlesId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            // Pass the data into the expander
                            expander.source = playlist.source;
                            expander.ownerClass = playlist.ownerClass;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;

                            expanded = expander.setTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // Don't broadcast our result if the expanding task has been cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }

                // AudioService is handed the expanded playlist before broadcastExpanded() makes
                // it the static one.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    broadcastExpanded(oldId, expanded);

                    // The save runs only after the expanded broadcast, so listeners learn of the
                    // expansion even if saving fails.
                    if (savePlaylist) {
                        savePlaylist(expanded, saveAsFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            }
            else if ((ACTION + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE INTENT SHOULD HAVE A:
                // - playlist (which must not be null), and
                // - FILENAME extra
                String filename = intent.getStringExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is held statically at this moment, which may have been
                // set by a load, an expand or setPlaylist().
                savePlaylist(playlist, filename);
            }
        }
    }

    /****************
     *** FUNCTIONS ***
     ****************/

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Skip deserializing if the loading task has been cancelled or has failed
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }

                // The age is measured from the moment before the read began. A negative age means
                // the timestamp lies in the future and is treated as stale.
                long age = now - loader.lastModified;

                // Don't bother to deserialize the Playlist if it's too old
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // It's fresh enough, so deserialize it
                loaded = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The outcome of the load is left for onHandleIntent() to broadcast; here only the
                // status and AudioService are updated.
                AudioService.onPlaylistLoaded(loaded);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the changed/expanded playlist
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, so a later CANCEL or onDestroy() acts on this
        // save's loader.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a message to tell the player activity that the playlist has been saved
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(ACTION + "broadcast.PLAYLIST_SAVED");
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intentBroadcast);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit(), not apply(), so the status is on disk before any broadcast that follows, and
     * readers in other components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Cache the status in preferences so that it can be read back through getStatus()
        SharedPreferences sp = getSharedPreferences("com.beldevik.myapp.Audio524441.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works without a running service instance and returns the
     * last status even after the service is gone. valueOf() throws if the stored name no longer
     * matches an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.beldevik.myapp.Audio524441.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF_KEY)) {
            currentStatus = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to create an Intent so that an activity can load a playlist
     *
     * @param context the context to create the intent from
     * @param filename the filename to look for the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so playlists loaded through this intent are
        // never rejected as too old.
        Intent intent = new Intent(ACTION + "action.LOAD", null, context, Audio524441_PlaylistManager.class);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /************************
     *** PRIVATE HELPERS  ***
     ************************/

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION + "broadcast.PLAYLIST_LOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The static playlist is set before the broadcast so that receivers calling getPlaylist()
        // see the new one.
        Audio524441_PlaylistManager.playlist = playlist;
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", filename);
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS", status.name());
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void broadcastExpanded(String oldId, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        Audio524441_PlaylistManager.playlist = playlist;
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Every failure and cancel shares this one action; receivers tell them apart by the STATUS
     * extra, and the filename and id extras appear only when they are not null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {

        // Broadcast a message to tell the player activity that an error has occurred
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION + "broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
            intentBroadcast.putExtra("com.beldevik.myapp.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }

        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /************
     *** GETTERS ***
     ************/

    public static String getActionPrefix() {
        return ACTION;
    }
}
