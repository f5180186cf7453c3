/*
 * Reads the application's label: getAppNameResId returns its string resource id, and getAppName
 * resolves that id.
 */
package com.beldevik.myapp;

import android.content.Context;

/**
 * The application's name, for the "listening to" share text.
 */
class AppNameUtils {

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        // An id of 0 means no label resource, so the label is loaded through the package manager.
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
