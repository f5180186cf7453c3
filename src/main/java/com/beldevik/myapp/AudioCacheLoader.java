package com.beldevik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app-private cache file EXTRA_FILENAME and publishes the map with
 * AudioCacheService.putCache before it broadcasts LOADED: the receiver finds it only there.
 * Loads run one after another. FILE_NOT_FOUND and ERROR tell of the other outcomes.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.putCache(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.beldevik.myapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
