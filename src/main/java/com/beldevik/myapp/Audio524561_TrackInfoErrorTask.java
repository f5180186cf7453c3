/*
 * Runnable for a failed track info read: it removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524561_TrackInfoErrorTask implements Runnable {
	final Audio524561 activity;
	
	Audio524561_TrackInfoErrorTask(Audio524561 act) {
		this.activity = act;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
