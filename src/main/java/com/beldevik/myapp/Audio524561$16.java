package com.beldevik.myapp;

final class Audio524561$16 implements StreamMetadataTask.PlaylistListener {
	final /* synthetic */ Audio524561 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio524561$16(Audio524561 act, AudioItem audioItem) {
		this.this$0 = act; this.val$item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		this.this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message, as lastBadHtml. Other failures are ignored
		// here.
		if (errorCode == -3 || errorCode == -1) this$0.lastBadHtml = message;
	}
}
