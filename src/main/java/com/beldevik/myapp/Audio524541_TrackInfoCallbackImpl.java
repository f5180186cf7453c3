/*
 * Receives the tags read for an item and shows them in dialog 2 after removing dialog 3; the title
 * and description always come from the item itself.
 */
package com.beldevik.myapp;

final class Audio524541_TrackInfoCallbackImpl implements TrackInfoCallback
{
	final Audio524541 activity;
	final AudioItem item;

	Audio524541_TrackInfoCallbackImpl(Audio524541 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(AudioItem trackInfo)
	{
		activity.removeDialog(3);
		activity.hideBlink();
		activity.trackInfoTitle = item.title;

		// A null result clears artist, album and year, so no earlier track's values stay in the
		// dialog.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio524541.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}
}
