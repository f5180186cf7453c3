/*
 * Runs one download per queued request on the IntentService worker thread and reports each step as
 * a local broadcast. A cancel is split across two threads: onStartCommand, on the main thread,
 * records the cancel time for a source URI in cancelTimes, and the worker's read loop checks that
 * map before every read. A cancel only stops a download whose request timestamp is not later than
 * the cancel's, so the sender must give both intents the same source URI and comparable
 * timestamps. Every outcome deletes the partial file except DOWNLOADED.
 */
package com.beldevik.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one download after another, and tells how it
 * goes with DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts. Every broadcast
 * carries EXTRA_AUDIO_CACHE_FILENAME back, by which AudioCacheService routes it.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.beldevik.myapp.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.beldevik.myapp.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each source URI. A download started before it stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, because onHandleIntent would only see it after the running download.
     * It still goes on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later cancel for the same URI replaces the earlier time; the map is never cleared, so
        // the recorded time also applies to any later request with an older or equal timestamp.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a download requested at 1000 and cancelled at 1200 stops (1200 >= 1000); a
        // download requested at 1500 under that same cancel goes on.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; a CANCEL intent has already been acted on in
        // onStartCommand and only reaches here afterwards.
        if (intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        // Sent before connecting, so the listener learns the target path even when the connection
        // then fails and ERROR follows.
        send(result("DOWNLOADING", fromUri, cacheFileName).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A non-200 status becomes an IOException, so it takes the same path as a network
            // failure: the file is deleted and ERROR is sent.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // An HTML error page served in place of the file is refused.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ";" is compared, lowercased: "Text/HTML;
            // charset=utf-8" is checked as "text/html".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // An unknown length (-1) becomes 0, so PROGRESS then reports a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            boolean cancelled;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read; a read that is waiting for data is not
                // interrupted, so the cancel is seen once it returns or hits the 15 s read
                // timeout.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // Example: chunks at 0, 200 and 600 ms after the first one broadcast at 0 and
                    // 600 only.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(result("PROGRESS", fromUri, cacheFileName).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done).putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                // Both streams are closed before the file is deleted or reported, whatever the
                // loop's outcome.
                in.close();
                out.close();
            }
            if (cancelled) {
                // The partial file is removed and CANCELLED carries no path, since nothing usable
                // is left.
                file.delete();
                send(result("CANCELLED", fromUri, cacheFileName));
                return;
            }
            // The autoplay flag and intent are copied from the request unchanged, so the receiver
            // can start playback without having kept the request.
            send(result("DOWNLOADED", fromUri, cacheFileName).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)));
        } catch (IOException e) {
            // Any IOException (connect, status, content type, read or write) lands here and
            // removes what was written.
            file.delete();
            send(result("ERROR", fromUri, cacheFileName).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Each broadcast is a new Intent: a sent one is read later, on the main thread.
    private Intent result(String name, String fromUri, String cacheFileName) {
        // The action is the BROADCAST prefix plus the step name, such as the prefix followed by
        // PROGRESS, which is how receivers tell the steps apart.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
