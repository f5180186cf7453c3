/*
 * Runnable that shows dialog 2 for an item with no read tags: title and description come from the
 * item, and artist, album, year and shoutcast are cleared.
 */
package com.beldevik.myapp;

final class Audio524541_ShowTrackInfoTask implements Runnable
{
	final Audio524541 activity;
	final AudioItem item;

	Audio524541_ShowTrackInfoTask(Audio524541 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideBlink();
		
		activity.refreshPlaylistView();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after every field is set, so the views keep no value from an earlier track.
		Audio524541.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
