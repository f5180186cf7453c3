package com.beldevik.myapp;

final class Audio524561$17 implements TrackInfoCallback {
	final /* synthetic */ Audio524561 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio524561$17(Audio524561 act, AudioItem audioItem) {
		this.this$0 = act; this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioItem info) {
		// Dialog 3 is closed before dialog 2 opens with the fetched details.
		this.this$0.removeDialog(3);
		this.this$0.refreshPlaylistView();
		this.this$0.trackInfoTitle = this.val$item.title;
    	// With no info, artist, album and year are set to empty strings rather than left with
    	// stale values.
    	if (info != null) {
	   		 this$0.trackInfoArtist = info.artist;
	   		 this$0.trackInfoAlbum = info.album;
	   		 this$0.trackInfoYear = info.year;
    	} else {
	   		 this$0.trackInfoArtist = "";
	   		 this$0.trackInfoAlbum = "";
	   		 this$0.trackInfoYear = "";
    	}
    	// The shoutcast field is always cleared, and the description always comes from the item,
    	// whether or not any info arrived.
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = this.val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.startTimeBlink();
		this$0.showDialog(2);
	}
}
