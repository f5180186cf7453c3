package com.beldevik.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info. The file tasks deliver the tags to a Listener,
 * or PlaylistResult.empty() to a StreamMetadataTask.Listener; StreamMetadataTask delivers the
 * stream server's status.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        /** Called also when the tags can't be read, with nulls. */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private final Listener listener;
    private final StreamMetadataTask.Listener metadataListener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.metadataListener = null;
    }

    TrackInfoTask(StreamMetadataTask.Listener metadataListener) {
        this.listener = null;
        this.metadataListener = metadataListener;
    }

    /** The tags title, album, artist, year of the retriever's data source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The result is the tags (String[], null on failure) or a PlaylistResult. */
    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            String[] tags = result instanceof String[] ? (String[]) result : new String[4];
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else if (metadataListener != null) {
            metadataListener.onMetadataLoaded(
                    result instanceof PlaylistResult ? (PlaylistResult) result : PlaylistResult.empty());
        }
    }
}
