package com.beldevik.myapp;

final class Audio524561$18 implements Runnable {
	final /* synthetic */ Audio524561 this$0;
	final /* synthetic */ AudioItem val$item;
	
	Audio524561$18(Audio524561 act, AudioItem audioItem) {
		this.this$0 = act; this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with the other fields blank, in the same
		// dialog 2 the info callback uses.
		this.this$0.removeDialog(3);
   		this.this$0.refreshPlaylistView();
		// Blinking starts here before the fields are filled, while the info callback starts it
		// after they are filled.
		this.this$0.startTimeBlink();
		this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = "";
   		this.this$0.trackInfoAlbum = "";
   		this.this$0.trackInfoYear = "";
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();		
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
