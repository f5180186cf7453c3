package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524541$19 implements Runnable
{
	final Audio524541 this$0;

	Audio524541$19(Audio524541 audio524541)
	{
		this$0 = audio524541;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
		// behind the message.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
