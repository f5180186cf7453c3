package com.beldevik.myapp;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index of one cache file: source URI → CacheItem. It is saved with Java serialization
 * and read by the saver on another thread, so every access is synchronized. Every change of an
 * entry's status is reported to statusListener; the setters create a missing entry.
 */
class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    interface DeleteListener {
        void onFileDeleted(String key, String absolutePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient CacheServiceConnection.CacheStatusListener statusListener;
    transient DeleteListener deleteListener;

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        getOrCreate(key).cached = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        getOrCreate(key).path = path;
    }

    synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    // The app's own folder on external storage, so that no permission is needed to write it.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.beldevik.myapp/files/audio_cache").getPath();
    }

    /**
     * A file named after the last part of the key, with a number in front when that file exists
     * or another entry has that path already.
     */
    synchronized String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(key, file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds the newer map's entries into this one. A newer entry replaces the old one, but an
     * entry without a file keeps the file and flag this map knows of.
     */
    synchronized void merge(AudioCacheMap newer) {
        synchronized (newer) {
            for (Map.Entry<String, CacheItem> entry : newer.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.put(entry.getKey(), item);
                if (old != null && item.path.length() == 0) {
                    item.path = old.path;
                    item.cached = old.cached;
                }
                if ((old == null || old.status != item.status) && statusListener != null) {
                    statusListener.onStatusChanged(entry.getKey(), item.status);
                }
            }
        }
    }
}
