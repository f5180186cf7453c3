package com.beldevik.myapp;

final class Audio524561_TrackInfoPlaylistListener implements StreamMetadataTask.PlaylistListener {
	final Audio524561 activity;
	final AudioItem item;
	
	Audio524561_TrackInfoPlaylistListener(Audio524561 act, AudioItem audioItem) {
		this.activity = act; this.item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		this.activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url, as lastBadHtml. Other failures are ignored
		// here.
		if (errorCode == -3 || errorCode == -1) activity.lastBadHtml = url;
	}
}
