package com.beldevik.myapp;

/**
 * Listener that shows the track info of an item once the result arrives.
 */
final class Audio524541_TrackInfoPlaylistListener implements StreamMetadataTask.PlaylistListener
{
	final Audio524541 activity;
	final AudioItem item;

	Audio524541_TrackInfoPlaylistListener(Audio524541 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(PlaylistResult result)
	{
		activity.onTrackInfoCompleted(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// The URL is kept only for error codes -3 and -1; every other error is ignored.
		if (errorCode == -3 ||
			errorCode == -1)
		{
			activity.lastBadHtml = url;
		}
	}
}
