/*
 * Removes dialog 3, stops the owner's time blink and refreshes its playlist adapter. It then fills
 * the track-info fields from the item alone, with artist, album, year and shoutcast left empty,
 * and shows dialog 2.
 */
package com.beldevik.myapp;

final class ShowTrackInfoTask implements Runnable {
    final Audio524521 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio524521 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.refreshPlaylistAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoTxt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
