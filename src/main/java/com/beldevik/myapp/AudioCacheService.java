/*
 * Keeps an in-memory map of cached audio entries for the current cache file and coordinates the
 * helper services that download, load, save and update those entries. Requests arrive as start
 * intents or through bound calls, and most jobs are handed to a separate service by intent. Each
 * outcome comes back as a local broadcast to one of four inner receivers, which update the map,
 * the in-flight markers and the download counter, then rebroadcast to the rest of the app. Maps
 * are published in a static registry keyed by cache file name. A counter of active downloads holds
 * the service in the foreground, and when a finished download brings it to zero, or the service is
 * destroyed, a save of the current map is started if anything changed since the last save.
 */
package com.beldevik.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both a started service (onStartCommand) and a bound one (onBind returns a binder to
 * this instance). Its mutable fields are read and written from lifecycle callbacks, binder calls
 * and receiver callbacks. State moves between currentFile, cacheMap and the static registry in
 * switchCache and in the loader's merge branch.
 */
public class AudioCacheService extends Service implements CacheServiceConnection {
    /**
     * Action names that onStartCommand compares against; any other action falls through and only
     * returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.beldevik.myapp.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.beldevik.myapp.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.beldevik.myapp.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.beldevik.myapp.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.beldevik.myapp.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.beldevik.myapp.AudioCache.action.DELETE";


    /**
     * Extra keys shared by the intents sent to FileDownloader, AudioCacheLoader, AudioCacheSaver
     * and AudioCacheUpdater, by the broadcasts they send back, and by this service's own outgoing
     * broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.beldevik.myapp.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.beldevik.myapp.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.beldevik.myapp.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.beldevik.myapp.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = "com.beldevik.myapp.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.beldevik.myapp.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.beldevik.myapp.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FILENAME = "com.beldevik.myapp.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.beldevik.myapp.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_STATUS = "com.beldevik.myapp.extra.STATUS";
    public static final String EXTRA_PROGRESS_BYTES = "com.beldevik.myapp.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.beldevik.myapp.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.beldevik.myapp.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.beldevik.myapp.extra.ERROR_MESSAGE";
    public static final String EXTRA_KEY = "com.beldevik.myapp.extra.KEY";
    public static final String EXTRA_PATH = "com.beldevik.myapp.extra.PATH";
    public static final String EXTRA_FILE = "com.beldevik.myapp.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.beldevik.myapp.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.beldevik.myapp.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, so they reach
     * only receivers registered in the same process.
     */
    public static final String BROADCAST_DOWNLOADING = "com.beldevik.myapp.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.beldevik.myapp.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.beldevik.myapp.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.beldevik.myapp.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.beldevik.myapp.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.beldevik.myapp.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.beldevik.myapp.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.beldevik.myapp.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.beldevik.myapp.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Registry of cache maps by cache file name, created on first putCache. It is static, so
     * entries stay after this service instance is destroyed. startSaver registers a map here
     * before starting the saver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> sharedCaches;

    /**
     * Name of the cache file whose map is cacheMap; an empty string means none has been chosen
     * yet, which setCurrentFile treats as the first selection.
     */
    private String currentFile = "";
    /**
     * A load waiting for the current save to finish; the saver receiver starts it once savingFile
     * is cleared, and startLoader clears it when that same name is started.
     */
    private String pendingLoadFile = "";
    /**
     * Wall-clock milliseconds of the last confirmed save and of the last status change or load;
     * hasChanged compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the file whose save is in flight, or an empty string. startSaver ignores a second
     * request for the same name, and the saver receiver accepts outcomes only for this name, then
     * clears it.
     */
    private String savingFile;
    /**
     * Name of the file whose plain (non-merging) load is in flight, or an empty string; it plays
     * the same de-duplicating role for startLoader and the loader receiver.
     */
    private String loadingFile;

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private CacheServiceConnection.CacheStatusListener statusListener;

    /**
     * Each is created and registered once in onCreate, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads counted in activeDownloads, or added on a DOWNLOADING broadcast. The set
     * is replaced by null whenever it empties, so every reader checks for null first.
     */
    private Set<String> queuedFiles;
    /**
     * Number of downloads holding the foreground notification. startDownload raises it; each
     * finishing path lowers it and clamps it at zero. At zero the foreground state is dropped.
     * Example: two downloads start and the count is 2; the first DOWNLOADED makes it 1 and the
     * service stays in the foreground; the second makes it 0, which starts a save if changed and
     * removes the notification.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's file-delete outcomes into a DELETED broadcast on success or an ERROR
     * broadcast naming the path on failure.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String absolutePath, boolean success) {
            if (success) {
                broadcastDeleted(key, absolutePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, absolutePath));
            }
        }
    };

    /**
     * The map for currentFile that every query and setter below reads. It is created at
     * construction so that it is usable before onCreate. switchCache or the loader's merge branch
     * can later replace it with a map from the registry, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Installed on whichever map is current. Every status change is relayed to the app as a
     * STATUS_CHANGE broadcast carrying the status name and key, and also to statusListener when
     * one is set.
     */
    private CacheServiceConnection.CacheStatusListener statusBroadcaster = new CacheServiceConnection.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService audioCacheService = AudioCacheService.this;
            // Stamping the change time makes hasChanged true, so the next saveCurrentIfChanged
            // writes the map out.
            audioCacheService.lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            audioCacheService.localBroadcastManager.sendBroadcast(broadcastIntent);
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            CacheServiceConnection.CacheStatusListener statusListener = audioCacheService.statusListener;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is needed before the receivers are registered below and before any
        // broadcast is sent, so it is set first.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" has to match
        // the channel id passed to the builder in getNotificationBuilder, or the download
        // notification has no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // ongoing download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // AudioCacheMap.EMPTY is treated like null here: either one is replaced with a fresh map
        // that reports deletes to cacheListener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(cacheListener);
        }

        // Status changes made before this line do not broadcast; from here on, every change on
        // this map stamps lastChangeTime and is rebroadcast.
        this.cacheMap.statusListener = statusBroadcaster;

        // Subscribes to all five FileDownloader outcomes. The filter lists CATEGORY_DEFAULT so
        // that broadcasts carrying that category still match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.beldevik.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.beldevik.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.beldevik.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.beldevik.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.beldevik.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.beldevik.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-flight marker together with registration, so a fresh service
                // instance accepts its first save request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.beldevik.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.beldevik.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.beldevik.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldevik.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.beldevik.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.beldevik.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. No branch returns START_STICKY, so the service is not
        // restarted with these extras after the process is killed.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // An empty or missing file name falls back to the current one. Example: EXTRA_FILENAME
            // "" with currentFile "a.cache" saves "a.cache"; if both are empty, startSaver
            // receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when no status change or load
            // has happened since the last confirmed save.
            if (ifChanged && !hasChanged()) {
                return START_NOT_STICKY;
            }
            saveFile(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_AUTOPLAY_INTENT is optional; a missing extra reaches startDownload as null,
            // and startDownload then never sends a PendingIntent.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts a save of the current map under currentFile only when hasChanged reports a change. It
     * runs after the last download finishes and in onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (!hasChanged()) {
            return;
        }
        long now = System.currentTimeMillis();
        startSaver(currentFile, cacheMap);
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Skipped for an empty name, a null map, or a name whose save is already in flight. Otherwise
     * the map is registered under that name first, because the saver intent carries only the name,
     * and savingFile is set before the saver starts so that a repeat request is ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(fileName, cache);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFile = fileName;
                    // startForegroundService is used because the saver may be started while the
                    // app is in the background. On Android O and later, a service started this way
                    // has to call startForeground soon after it starts.
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts a plain (non-merging) load of the named cache file unless a load of that name is
     * already in flight. Its result arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
     * broadcast, handled by AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Registers a map under a cache file name, or removes the name when the map is null, because
     * ConcurrentHashMap does not accept null values. Empty names are ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (sharedCaches == null) {
                sharedCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sharedCaches != null) {
                if (cacheMap != null) {
                    sharedCaches.put(fileName, cacheMap);
                } else {
                    sharedCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || sharedCaches == null) {
            return null;
        }
        return sharedCaches.get(fileName);
    }

    /**
     * Asks the loader to read another cache file so it can be folded into the current map. The
     * request is sent with EXTRA_MERGE_AND_DELETE. Names already marked as not found, and the
     * current file itself, are skipped. The loader receiver's merge branch then completes the
     * work.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(fileName)) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    // Whether an earlier merge found no cache file under this name.
    private boolean isNotFound(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Makes fileName current. When nothing is registered under it, a fresh map is created,
     * registered and filled by starting a load. Otherwise the registered map is adopted; it gets
     * this service's listeners and, when merge is true and it differs from the current map,
     * receives the current map through merge before the swap.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusBroadcaster;
            putCache(fileName, cacheMap);
            startLoader(fileName);
        } else {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusBroadcaster;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = fileName;
    }

    /**
     * Switches the service to another cache file. Choosing the file that is already current does
     * nothing. On the first choice (currentFile empty) the switch merges, so entries recorded
     * before any file was chosen are carried into that file's map. Otherwise the outgoing map is
     * registered and a save is started under its old name before switching without a merge.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * True when a change came after the last confirmed save. Example: a change at 1500 ms and a
     * save at 1200 ms give true; a save at 1600 ms gives false. Both fields start at 0, so nothing
     * counts as changed until a status change or load stamps lastChangeTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use as an ArraySet; adding a key that is already present leaves
     * it unchanged.
     */
    private void addQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new android.support.v4.util.ArraySet<String>();
        }
        queuedFiles.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri);
    }

    /**
     * Queues a download with no overwrite and no autoplay; the result has the same meaning as in
     * startDownload.
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Builds the download notification once and reuses it, so the foreground notification and the
     * progress updates in FileDownloaderReceiver share one builder and one channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading));
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            this.notificationBuilder = builder;
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already queued, is answered from cache, or has been handed to
     * FileDownloader. It returns false for a null map, an empty URI or unavailable storage. A URI
     * that is already queued returns before the counter is touched, so a repeated request does not
     * add a second count.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isQueued(fromUri)) {
            return true;
        }
        // Enters the foreground before doing any work, because long downloads need the service
        // kept alive. The counter is raised here; the finishing receivers and early exits lower it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised before startForeground, and the early exits below lower it again.
        // This way, an exit while other downloads are running leaves the foreground notification
        // in place.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        boolean doAutoplay = autoplay;
        boolean doOverwrite = overwrite;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A requested overwrite, or an entry not yet marked downloaded, goes on to a new
            // download. Only an entry marked downloaded whose file still exists on disk is
            // answered from cache below.
            if (doOverwrite || !cacheMap.isDownloaded(fromUri)) {
                doOverwrite = false;
            } else {
                String path = cacheMap.getPath(fromUri);
                // If the map says the entry is downloaded but the file is gone, this test fails
                // and the code falls through to a fresh download.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    if (doAutoplay && pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                        }
                    }
                    // The cache hit needs no background work, so its count is released at once.
                    // Foreground ends only if no other download is still counted.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without available storage, nothing is queued and the code drops to the failure exit
            // below.
            if (CacheSettings.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory, together with any missing parents, before a path
                // inside it is given to the downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new path is generated and stored in the entry before the intent is built. The
                // path sent is read back from the map, so the downloader and the map agree on it.
                String newPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, newPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                // Asks the server for audio and lists text/html as a type to refuse, so that an
                // HTML page returned in place of the file is not stored as audio.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, doAutoplay);
                // The cache file name goes with the request and comes back in every downloader
                // broadcast. FileDownloaderReceiver compares it with currentFile to decide whether
                // the result belongs to the current map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, doOverwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // The URI is marked as queued only after the downloader has been started, and from
                // then on repeat requests return early at the top.
                addQueued(fromUri);
                return true;
            }
        }

        // This exit is reached for a null map, an empty URI or no storage; it releases the count
        // taken above.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Sends a cancel request to FileDownloader only while the entry is QUEUED or DOWNLOADING. The
     * counter and queue are updated later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent fileDownloaderCancelIntent = new Intent("com.beldevik.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileDownloaderCancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                fileDownloaderCancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                fileDownloaderCancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                startService(fileDownloaderCancelIntent);
            }
        }
    }

    /**
     * Returns false for a null map, an empty key, unavailable storage or an entry not marked
     * downloaded. It returns true when no path is recorded, when the file is already absent, or
     * once a background delete has been scheduled; in that last case the entry is reset only if
     * the delete succeeds.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (!CacheSettings.isStorageAvailable()) {
                return false;
            }

            boolean downloaded = this.cacheMap.isDownloaded(key);
            if (!downloaded)
                return false;

            String path = this.cacheMap.getPath(key);
            // A downloaded entry with no recorded path has no file to remove, so it is reported as
            // handled and left unchanged.
            if (path == null || path.length() <= 0)
                return true;

            final String absolutePath = path;

            File file = new File(absolutePath);
            if (file.exists()) {
                // The file is deleted off the calling thread. The callback clears the downloaded
                // flag and sets the status to READY only on success, then broadcasts DELETED or an
                // ERROR naming the path.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, absolutePath);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, absolutePath));
                        }
                    }
                }).execute(absolutePath);
            } else {
                // When the file is already gone, the entry is reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }

            return true;
        }
        return false;
    }

    /**
     * The query and setter methods that follow all forward to the current map. When the map is
     * null, as it is after onDestroy, the queries return neutral values (CacheItem.empty(), false,
     * "") and the setters do nothing.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Sets or clears the entry's downloaded flag directly; unlike the download path, it does not
     * update the status.
     */
    public final void setFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that no late broadcast reaches the receivers while
        // the map is being saved and detached. savingFile and loadingFile are cleared along with
        // them, which means the save below is never skipped as a duplicate.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A pending change is saved before cacheMap is dropped. startSaver registers the map in
        // the static registry under currentFile before starting the saver.
        saveCurrentIfChanged();

        // The listeners are detached because the map can outlive this instance in the registry,
        // and they would otherwise keep calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, so bound clients call the public
        // methods above directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * The broadcast helpers below build an intent with CATEGORY_DEFAULT and the listed extras, and
     * send it through the local broadcast manager.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error broadcast with an empty EXTRA_FILE and no message. It is used for failed loads
     * and saves.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles the outcome of an updater job started for a download that belonged to another cache
     * file. When the key is in the queue, the job's count is released here; otherwise only the
     * DOWNLOADED broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldevik.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is honoured here, after the other file's map has been updated,
                    // because FileDownloaderReceiver returns before it sends autoplay for such
                    // downloads.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still in the queue was counted in activeDownloads, so only then
                    // is the count lowered. A key outside the queue still gets a DOWNLOADED
                    // broadcast.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When this was the last counted download, a changed map is saved and the
                        // foreground notification is removed; the clamp keeps the count from going
                        // below zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.beldevik.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only release the queue entry and the count;
                // no broadcast is sent for them.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.beldevik.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes for two kinds of request. Plain loads started by startLoader are
     * matched against currentFile or loadingFile. Merge loads started by loadAndMerge carry
     * EXTRA_MERGE_AND_DELETE and are folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldevik.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // A plain load is applied only if its file is still current. The result of a load
                // for a file the user has since switched away from is dropped, and loadingFile is
                // left unchanged.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName.equals(currentFile)) {
                        // The loaded map is adopted from the registry. Passing true merges any
                        // entries recorded while the load was running into it, if it is a
                        // different object.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // The load counts as a change, so the next save of this file writes the
                        // merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                } else {
                    // Merge branch: the other file's registered map absorbs the current one and
                    // becomes current under currentFile. Its source file is then deleted and
                    // marked not found, so loadAndMerge does not request it again.
                    boolean fileDeleted = false;

                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                        AudioCacheMap loadedCache = getCache(fileName);
                        if (loadedCache != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteListener = cacheListener;
                                loadedCache.statusListener = statusBroadcaster;
                                // merge is called on the loaded map with the current map as its
                                // argument, and the loaded map object then becomes cacheMap.
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.merge(cacheMap);
                                }
                                cacheMap = loadedCache;
                                // The merged map is registered under the current file name, not
                                // the loaded one, so later saves of currentFile find it.
                                putCache(currentFile, cacheMap);
                            }

                            // The path is resolved in the app's private files directory under the
                            // cache file name, and the file is deleted in the background; the
                            // outcome is not checked.
                            File fileToDelete = getFileStreamPath(fileName);
                            final String absolutePath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {
                                        // nothing
                                    }
                                }).execute(absolutePath);
                            }
                            // Recording the name in preferences makes isNotFound true for it, even
                            // across restarts, so a merge that has already been folded in is not
                            // repeated.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && sharedCaches != null) {
                                // The registry entry for the merged file is removed, so getCache
                                // no longer returns the object that is now current under another
                                // name.
                                sharedCaches.remove(fileName);
                            }

                            fileDeleted = true;
                        }
                    }

                    // LOADED is broadcast, and the change time stamped, only when a registered map
                    // was actually merged.
                    if (fileDeleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
            } else if ("com.beldevik.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load is reported only for the load still in flight; stale cancels
                // are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.beldevik.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A merge source that does not exist is remembered, so loadAndMerge skips it from
                // then on. For a plain load, an error is broadcast only if that load is still in
                // flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.beldevik.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads and from loads no longer in flight are dropped without a
                // broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) || fileName == null || !fileName.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is applied to the current map when it names
     * the current cache file, or when the current map already holds its URI. The URI checks call
     * contains on cacheMap directly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null or different cache file name makes isCurrent false. The DOWNLOADED branch
            // then also forwards the result to the updater for that other file.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.beldevik.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the key lets later outcome broadcasts for this URI find it through
                    // isQueued.
                    addQueued(fromUri);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
                }
            }
            if ("com.beldevik.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry is marked downloaded and its status set to DOWNLOADED. The status
                    // change stamps lastChangeTime, so the save started when the count reaches
                    // zero writes this result.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }

                        }
                    }

                    // This must be computed before the key is removed from the queue just below,
                    // or isQueued would always answer false.
                    boolean wasQueued = isCurrent || isQueued(fromUri);

                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (wasQueued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download that belongs to another cache file, the updater records it in
                // that file's data, and its own SAVED broadcast later releases the count. When the
                // current map also holds the URI, it was already updated above as well.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The download belongs to another cache file: let the updater record it there.
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent("com.beldevik.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All extras of the downloader broadcast, including autoplay,
                                    // are copied, and then the updater's own keys are set on top.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                                updaterIntent.putExtra(EXTRA_KEY, fromUri);
                                updaterIntent.putExtra(EXTRA_PATH, toPath);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                // The return ends handling here; autoplay and the count for this
                                // download are handled when the updater reports back.
                                return;
                            }
                        }
                    }
                }
            }

            if ("com.beldevik.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

                    // Progress and total arrive as longs in bytes; when either extra is missing,
                    // it defaults to 0.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String contentText = "";
                    if (toPath != null) {
                        // The notification text is the last path segment, so "/d/cache/a.mp3"
                        // shows "a.mp3". The code falls back to a backslash when no slash is
                        // present, so "c:\\x\\b.mp3" shows "b.mp3". A path with no separator, such
                        // as "c.mp3", is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash < 0) {
                            contentText = toPath;
                        } else {
                            contentText = toPath.substring(slash + 1);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(contentText);
                    // setProgress takes ints, so the byte counts are narrowed with a cast.
                    builder.setProgress((int) total, (int) progress, false);
                    Notification notification = builder.build();

                    // Posting under the same id that startForeground used updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.beldevik.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The entry is marked CANCELLED. Its count and queue slot are released only if
                    // it was queued or belongs to the current file.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean wasQueued = isCurrent || isQueued(fromUri);

                    if (wasQueued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.beldevik.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The entry is marked ERROR, and the app is told, with the downloader's
                    // message when one is given.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        // Unlike broadcastErrorMessage, this intent carries no EXTRA_FILE, so the
                        // failing URI is not sent with the message.
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty downloader message goes in EXTRA_ERROR_MESSAGE.
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else
                    {
                        broadcastError();
                    }
                    // After the error has been reported, the queue slot and count are released in
                    // the same way as for a cancel.
                    boolean wasQueued = isCurrent || isQueued(fromUri);
                    if (wasQueued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a flag for the name in the "AudioCacheService" preferences, under the same key prefix
     * that isNotFound reads. apply writes it asynchronously, and empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();

            }
        }
    }


    /**
     * Handles outcomes of the save started by startSaver, and only for the file in savingFile, so
     * results of other saves are ignored. Each outcome clears savingFile and then starts any load
     * that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldevik.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime forward. After a cancel or an
                    // error, hasChanged stays true, so a later saveCurrentIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
                    savingFile = "";
                    // Any waiting load starts only after savingFile is cleared, so the file is not
                    // read while it is still being written.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.beldevik.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported as CANCELLED, with the save time left untouched.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.beldevik.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported with the bare error broadcast, which carries no
                    // file name or message.
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
}
