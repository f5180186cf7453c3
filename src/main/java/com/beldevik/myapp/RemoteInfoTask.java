package com.beldevik.myapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 * Built with a StreamMetadataTask.Listener it delivers PlaylistResult.empty(): a file has no
 * stream server status.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    RemoteInfoTask(StreamMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
