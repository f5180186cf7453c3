/*
 * Runnable that shows dialog 2 for an item with no read tags: title and description come from the
 * item, and the other fields are cleared.
 */
package com.beldevik.myapp;

final class Audio524561_ShowTrackInfoTask implements Runnable {
	final Audio524561 activity;
	final AudioItem item;
	
	Audio524561_ShowTrackInfoTask(Audio524561 act, AudioItem audioItem) {
		this.activity = act; this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
   		this.activity.refreshPlaylistView();
		this.activity.startTimeBlink();
		this.activity.trackInfoTitle = this.item.title;
    	this.activity.trackInfoArtist = "";
   		this.activity.trackInfoAlbum = "";
   		this.activity.trackInfoYear = "";
    	this.activity.trackInfoShoutcast = "";
    	this.activity.trackInfoDescription = this.item.description;
		// Called once every field is set, so the views show only this item's values.
		this.activity.updateTrackInfoViews();		
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
