/*
 * Receives the tags read for an item, fills the track info fields and shows dialog 2 after
 * removing dialog 3; title and description always come from the item.
 */
package com.beldevik.myapp;

final class Audio524561_TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio524561 activity;
	final AudioItem item;

	Audio524561_TrackInfoCallbackImpl(Audio524561 act, AudioItem audioItem) {
		this.activity = act; this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioItem info) {
		this.activity.removeDialog(3);
		this.activity.refreshPlaylistView();
		this.activity.trackInfoTitle = this.item.title;
    	// A null result clears artist, album and year, so no earlier track's values stay shown.
    	if (info != null) {
	   		 activity.trackInfoArtist = info.artist;
	   		 activity.trackInfoAlbum = info.album;
	   		 activity.trackInfoYear = info.year;
    	} else {
	   		 activity.trackInfoArtist = "";
	   		 activity.trackInfoAlbum = "";
	   		 activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.startTimeBlink();
		activity.showDialog(2);
	}
}
