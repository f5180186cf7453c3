/*
 * Listener that hands a metadata result for the captured item to the activity and records the
 * failing URL for some error codes.
 */
package com.beldevik.myapp;

final class Audio524464_TrackInfoPlaylistListener implements StreamMetadataTask.PlaylistListener {
    final Audio524464 activity;
    final AudioItem item;

    Audio524464_TrackInfoPlaylistListener(final Audio524464 audio, final AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final PlaylistResult result) {
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = url;
        }
    }
}
