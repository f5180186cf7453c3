package com.beldevik.myapp;

import android.os.Environment;

/**
 * The audio cache settings: downloaded files are kept, queued downloads are not restarted on
 * their own, and files are cached only while external storage can be written.
 */
class CacheSettings {

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
