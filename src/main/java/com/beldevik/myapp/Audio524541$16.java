package com.beldevik.myapp;

/**
 * Listener that shows the track info of an item once the result arrives.
 */
final class Audio524541$16 implements StreamMetadataTask.PlaylistListener
{
	final Audio524541 this$0;
	final AudioItem val$a;

	Audio524541$16(Audio524541 audio524541, AudioItem audioitem)
	{
		this$0 = audio524541;
		val$a = audioitem;
	}
	
	@Override
	public final void onResult(PlaylistResult result)
	{
		this$0.onTrackInfoCompleted(val$a, result);
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		// The HTML is kept only for error codes -3 and -1; every other error is ignored.
		if (errorCode == -3 ||
			errorCode == -1)
		{
			this$0.lastBadHtml = badHtml;
		}
	}
}
