/*
 * Connects a stream metadata lookup to the owner: a result is passed with the item given at
 * construction to setTrackInfo. An error may keep the failing URL in lastMetadataHtml, and nothing
 * else happens.
 */
package com.beldevik.myapp;

final class TrackInfoPlaylistListener implements StreamMetadataTask.PlaylistListener {
    final Audio524521 owner;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio524521 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.setTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the address
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.lastMetadataHtml = url;
        }
    }

}
