/*
 * Runnable that fills the activity's track-info fields from the captured item alone, setting
 * artist, album, year and shoutcast to empty strings, then refreshes the views and shows dialog 2.
 */
package com.beldevik.myapp;

final class Audio524464_ShowTrackInfoTask implements Runnable {
    final Audio524464 activity;
    final AudioItem item;

    Audio524464_ShowTrackInfoTask(final Audio524464 audio, final AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and blinking stopped before any field changes, and dialog 2 is shown
        // only after every field is assigned.
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.refreshPlaylistView();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
