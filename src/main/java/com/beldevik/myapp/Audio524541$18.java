package com.beldevik.myapp;

final class Audio524541$18 implements Runnable
{
	final Audio524541 this$0;
	final AudioItem val$a;

	Audio524541$18(Audio524541 audio524541, AudioItem audioitem)
	{
		this$0 = audio524541;
		val$a = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideBlink();
		
		// Unlike the callback, this prepares the dialog before the fields are set.
		this$0.refreshPlaylistView();
		
		this$0.trackInfoTitle = val$a.title;
		// Shows only the item's own title and description; the other fields are cleared.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio524541.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
