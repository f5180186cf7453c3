package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524541_TrackInfoErrorTask implements Runnable
{
	final Audio524541 activity;

	Audio524541_TrackInfoErrorTask(Audio524541 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first so it does not stay open behind the message.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
