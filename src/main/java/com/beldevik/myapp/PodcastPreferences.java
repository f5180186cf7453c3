package com.beldevik.myapp;

import android.content.Context;

/**
 * The player settings. The only player type there is is STREAM.
 */
class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
