package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524464$19 implements Runnable {
    final Audio524464 activity;

    Audio524464$19(final Audio524464 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The value 1 is the duration passed to makeText(), equal to Toast.LENGTH_LONG; no info
        // dialog is opened on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
