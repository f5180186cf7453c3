package com.beldevik.myapp;

import android.widget.Toast;

final class Audio524561$19 implements Runnable {
	final /* synthetic */ Audio524561 this$0;
	
	Audio524561$19(Audio524561 act) {
		this.this$0 = act;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of the info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
