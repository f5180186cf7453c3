package com.beldevik.myapp;

import java.io.Serializable;

/**
 * One entry of AudioCacheMap: what the cache knows of one track, keyed by its source URI.
 */
class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheStatus status = CacheStatus.NONE;
    // Set while the downloaded file is kept (AudioCacheService.setFlag).
    boolean cached;
    // The entry's key, which the screens hand back to AudioCacheService.getPath.
    String fileName = "";
    // The local file, or "" when there is none.
    String path = "";
    // The saved playback position.
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
