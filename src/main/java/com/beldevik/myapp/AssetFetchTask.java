package com.beldevik.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its descriptor, which it closes.
 * Built with a StreamMetadataTask.Listener it delivers PlaylistResult.empty(): a file has no
 * stream server status.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetFetchTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    AssetFetchTask(StreamMetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
