package com.beldevik.myapp;

interface TrackInfoCallback {
    /** info is null when the track's info could not be read. */
    void onTrackInfo(AudioItem info);
}
