package com.beldevik.myapp;

final class Audio524541$17 implements TrackInfoCallback
{
	final Audio524541 this$0;
	final AudioItem val$a;

	Audio524541$17(Audio524541 audio524541, AudioItem audioitem)
	{
		this$0 = audio524541;
		val$a = audioitem;
	}
	
	@Override
	public final void onTrackInfo(AudioItem trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never on screen
		// together.
		this$0.removeDialog(3);
		this$0.hideBlink();
		this$0.trackInfoTitle = val$a.title;

		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Missing track info leaves empty fields rather than ones kept from an earlier item.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio524541.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.refreshPlaylistView();
		// The fields and views are filled in before the dialog is shown, so it opens with this
		// item's data.
		this$0.showDialog(2);
	}
}
