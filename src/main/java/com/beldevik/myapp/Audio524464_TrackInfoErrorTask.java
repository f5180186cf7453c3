/*
 * Runs when fetching a track's info has failed: it closes Audio524464's dialog 3 and shows a long
 * toast saying the track info could not be read.
 */
package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524464_TrackInfoErrorTask implements Runnable {
    final Audio524464 activity;

    Audio524464_TrackInfoErrorTask(final Audio524464 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // No info dialog is opened on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
