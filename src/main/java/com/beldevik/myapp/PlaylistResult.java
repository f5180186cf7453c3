package com.beldevik.myapp;

/**
 * The status of a stream server, as its SHOUTcast v1 status page (/7.html) gives it.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    /** The one shared result for "no status"; callers compare with it by identity. */
    static PlaylistResult empty() {
        return EMPTY;
    }

    /** The song now playing, never null. */
    String getTitle() {
        return title;
    }
}
