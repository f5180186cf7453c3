package com.beldevik.myapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (content ads in the screens' contentAdLayout), which cannot be had
 * here. It shows no ad: it hides the ad container, and reset does nothing.
 */
class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
