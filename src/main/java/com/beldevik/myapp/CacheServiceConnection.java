package com.beldevik.myapp;

/**
 * What AudioCacheService is to its clients; the status listener hears every change of an entry's
 * status.
 */
interface CacheServiceConnection {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
