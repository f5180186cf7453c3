/*
 * Handles one intent at a time on the IntentService worker thread, in a fixed order. It chooses
 * the folder from the type, opens the source stream, copies it to a file, registers the file in
 * MediaStore, makes it the default and then reports the outcome. A failure at any step falls into
 * one catch, which reports ERROR instead. The broadcasts carry only an action, no extras.
 */
package com.beldevik.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * matching public folder of external storage (an asset from assets/AUDIO_FOLDER/uri, a URL by
 * download), adds it to MediaStore and makes it the default of its type. It then sends the local
 * broadcast RINGTONE_SET, or ERROR when a step fails, and toasts the outcome.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.beldevik.myapp.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.beldevik.myapp.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.beldevik.myapp.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.beldevik.myapp.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.beldevik.myapp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone. Any value other than TYPE_NOTIFICATION or TYPE_ALARM
        // also goes to the ringtones folder and gets the ringtone name.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the folder on first use. If it still does not exist, opening the output file
            // throws and the catch reports the error.
            dir.mkdirs();
            File file;
            InputStream in;
            HttpURLConnection connection = null;
            if (item.isAsset()) {
                // Only the last name of the asset path becomes the file name. For example, uri
                // sounds/bell.mp3 with folder audio is read from audio/sounds/bell.mp3 and saved
                // as bell.mp3.
                file = new File(dir, new File(item.uri).getName());
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                // The file takes the URL's last path segment, so a URL ending in /tones/bell.mp3
                // is saved as bell.mp3.
                file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // A non-200 reply becomes an IOException before any file is opened, so the error
                // path handles it.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // The inner finally closes the output file first; the outer one then closes the source
            // and drops the connection, even when the copy throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream and may fill only part of the
                    // buffer, so only count bytes are written each time.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The streams are closed by now, so the length is the full copied size.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // The type comes from the path's extension, for example mp3 gives audio/mpeg. An
            // unknown extension leaves MIME_TYPE unset.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // For the three known types exactly one flag is true; any other type value leaves all
            // three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A file set before is replaced, not listed twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // insert returns null when MediaStore does not accept the row; the exception turns
            // that into the error outcome.
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            // This writes a system setting. A SecurityException from it is caught below like any
            // other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            tellOutcome(ACTION_RINGTONE_SET, getString(R.string.ringtone_set_as, getTypeName(type), item.title));
        } catch (Exception e) {
            e.printStackTrace();
            tellOutcome(ACTION_ERROR, getString(R.string.unable_to_set_sound, getTypeName(type)));
        }
    }

    /**
     * The name shown in the messages follows the same mapping as the folder choice: unknown types
     * count as ringtone.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * The toast is posted to the main looper because this method is called from the worker thread,
     * which has no looper of its own.
     */
    private void tellOutcome(String action, final String message) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
