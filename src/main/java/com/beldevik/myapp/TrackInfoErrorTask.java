/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.beldevik.myapp;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio524521 owner;

    TrackInfoErrorTask(Audio524521 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
