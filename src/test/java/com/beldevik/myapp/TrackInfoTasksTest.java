/*
 * Tests the track-info code in two ways: StreamMetadataTask.parse is fed SHOUTcast-style status
 * pages directly, and the tag tasks are executed as AsyncTasks whose listener captures what it
 * delivers. Tag data and read failures come from ShadowMediaMetadataRetriever, registered per data
 * source before each run. Each expectation therefore depends on the task reading exactly that
 * source.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks and the 7.html parsing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private static final String SONG = "http://localhost:8765/files/song1.mp3";

    @Test
    public void parsesStatusPage() {
        // Only the first six commas split fields. The values 3,1,7,100,5,128 fill current
        // listeners, server status, peak, max, unique listeners and bitrate. The rest, including
        // its own comma, becomes the title "Band - Song, live".
        PlaylistResult r = StreamMetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,5,128,Band - Song, live</body></html>");
        assertArrayEquals(new int[]{3, 1, 7, 100, 5, 128},
                new int[]{r.currentListeners, r.serverStatus, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate});
        assertEquals("Band - Song, live", r.getTitle());
        // Four fields, or a page with no such list, give the shared empty result; assertSame
        // checks that it is that one instance and not an equal copy.
        assertSame(PlaylistResult.empty(), StreamMetadataTask.parse("<html><body>3,1,7,100</body></html>"));
        assertSame(PlaylistResult.empty(), StreamMetadataTask.parse(
                "<!DOCTYPE html><html><head><title>Page</title></head><body><p>Hello, world</p></body></html>"));
    }

    @Test
    public void tagTasksDeliverTagsOrNullsWhenTheSourceIsUnreadable() throws Exception {
        giveTags(DataSource.toDataSource(SONG));
        assertArrayEquals(new String[]{"Title", "Album", "Artist", "1999"}, runTags(new RemoteInfoTask(tagListener()), SONG));

        String missing = "http://localhost:8765/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("404"));
        // new String[4] holds four nulls. Because run resets delivered first, this also proves the
        // listener was called; had it been skipped, run would return null.
        assertArrayEquals(new String[4], runTags(new RemoteInfoTask(tagListener()), missing));

        File file = new File("stubs/server/files/song2.mp3");
        // The path is relative to the working directory, and ParcelFileDescriptor.open throws
        // FileNotFoundException if the file is not there.
        AssetFileDescriptor bad = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The failure is keyed on descriptor, start offset and length, so it fires only when the
        // task sets its data source with that same triple.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(bad.getFileDescriptor(), bad.getStartOffset(), bad.getLength()),
                new IllegalArgumentException("unreadable"));
        assertArrayEquals(new String[4], runTags(new AssetFetchTask(tagListener()), bad));
    }

    // --- the tasks run as the screens run them; the listener's delivery is captured

    private final AtomicReference<Object> delivered = new AtomicReference<>();

    private TrackInfoTask.Listener tagListener() {
        return new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                delivered.set(new String[]{title, album, artist, year});
            }
        };
    }

    @SafeVarargs
    private final <P> Object run(TrackInfoTask<P> task, P... params) throws Exception {
        delivered.set(null);
        task.execute(params);
        // get waits up to 20 seconds for the background result, then throws TimeoutException.
        // onPostExecute is posted to the main looper, so the idle below is what runs the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTask marks itself FINISHED only after onPostExecute returns, so this confirms that
        // delivery has run.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        return delivered.get();
    }

    @SafeVarargs
    private final <P> String[] runTags(TrackInfoTask<P> task, P... params) throws Exception {
        return (String[]) run(task, params);
    }

    private static void giveTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }
}
