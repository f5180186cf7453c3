/*
 * Handles a track-info lookup result by filling the owner's fields: title and description come
 * from the item given at construction, and artist, album and year come from the result. It then
 * marks track info as showing, refreshes the playlist adapter and shows dialog 2 in place of
 * dialog 3.
 */
package com.beldevik.myapp;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio524521 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio524521 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem trackInfo) {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoTxt();
        owner.showingTrackInfo = true;
        owner.refreshPlaylistAdapter();
        owner.showDialog(2);
    }

}
