/*
 * Callback that shows track info once a lookup returns: title and description always come from the
 * captured item, while artist, album and year come from the callback's track argument, then the
 * views refresh and dialog 2 opens.
 */
package com.beldevik.myapp;

final class Audio524464_TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio524464 activity;
    final AudioItem item;

    Audio524464_TrackInfoCallbackImpl(final Audio524464 audio, final AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final AudioItem track) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackTitle = item.title;
        // A null track sets artist, album and year to empty strings, never null, so the fields
        // hold the same values as in the task that skips the lookup.
        if (track != null) {
            activity.trackArtist = track.artist;
            activity.trackAlbum = track.album;
            activity.trackYear = track.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshPlaylistView();
        activity.showDialog(2);
    }
}
