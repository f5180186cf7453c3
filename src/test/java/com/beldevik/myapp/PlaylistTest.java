/*
 * Checks the Playlist rules that the manager jobs rely on: a save to a JSON file and a Parcel
 * round trip keep every field, next and previous follow the repeat mode, shuffle keeps the current
 * track and the set of tracks, and M3U and PLS text become URL tracks resolved against the list's
 * URL. Every test builds its list with the same helper, whose tracks are all assets.
 */
package com.beldevik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Gives track i the file "track" + i + ".mp3" and the title "Track " + i, so two calls with
     * the same size build lists with equal tracks.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "d" + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio524441/playlist_964923_647135_524441", "list");
        builder.repeatMode = repeatMode;
        return builder.setTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void jsonFileAndParcelKeepEveryField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.source = Playlist.Source.AUTOMATIC;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.ownerClass = "com.beldevik.myapp.Audio524441";
        // Index 2 is the last track, so a loaded index of 2 cannot come from a default of 0.
        playlist.setCurrentIndex(2);
        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // STREAM, unlike the helper's asset type, has to survive both copies and report
        // isLiveStream.
        item.type = AudioItem.TrackType.STREAM;

        new Playlist.PlaylistFile(playlist).save(context, "round.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        Playlist loaded = file.toPlaylist(context);

        assertTrue(loaded.matches(playlist));
        // The loaded file carries a positive lastModified time.
        assertTrue(file.lastModified > 0);
        assertEquals(playlist.name, loaded.name);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.source, loaded.source);
        assertEquals(playlist.shuffleMode, loaded.shuffleMode);
        assertEquals(playlist.repeatMode, loaded.repeatMode);
        assertEquals(playlist.ownerClass, loaded.ownerClass);
        // The loaded list comes back in the Stopped player state.
        assertEquals(AudioService.State.Stopped, loaded.playerState);
        // Both the file's copy and the Parcel's copy must keep the extra fields set on item 1.
        for (AudioItem copy : new AudioItem[] {loaded.getItem(1), parcelled(item)}) {
            assertTrue(copy.matches(item));
            assertEquals("Artist Album 1999", copy.artist + " " + copy.album + " " + copy.year);
            assertTrue(copy.type.isLiveStream());
        }
    }

    private static AudioItem parcelled(AudioItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        return AudioItem.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // With OFF, a manual next leaves index 0, previous does not go below 0, and completing the
        // last track (index 2) ends at -1 with no current item.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());
        assertNull(off.getCurrentItem());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With ALL_TRACKS, completing index 2 wraps to 0, and previous from 0 wraps back to 2.
        all.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With ONE_TRACK, a completed track repeats at index 1, while a manual next still moves on
        // to 2.
        one.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
        one.previous();
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheTracks() {
        // Twenty tracks make it unlikely that a shuffle leaves the order unchanged, which the
        // hasSameOrder check depends on; before is an equal list built separately.
        Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        Playlist before = playlist(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffle();

        // The current item is the same object after shuffling, not merely an equal track.
        assertSame(current, playlist.getCurrentItem());
        // isSamePlaylist holds while hasSameOrder fails: same tracks, new order.
        assertTrue(playlist.isSamePlaylist(before));
        assertFalse(playlist.hasSameOrder(before));
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.indexOf(before.getItem(i)) >= 0);
        }
    }

    @Test
    public void m3uAndPlsEntriesBecomeUrlTracksResolvedAgainstTheListsUrl() throws IOException {
        URL base = new URL("http://h/lists/list");
        List<AudioItem> m3u = Playlist.PlaylistBuilder.parseEntries(base, "#EXTM3U\n#EXTINF:2,Song One\n../1.mp3\n\n# note\n"
                + "http://h/2.mp3\r\n", "List", "desc");
        List<AudioItem> pls = Playlist.PlaylistBuilder.parseEntries(base, "[playlist]\nFile2=/2.mp3\nTitle1=Song One\n"
                + "File1=http://h/1.mp3\nNumberOfEntries=2\nVersion=2\n", "List", "desc");

        for (List<AudioItem> entries : Arrays.asList(m3u, pls)) {
            assertEquals(2, entries.size());
            assertEquals("http://h/1.mp3 Song One", entries.get(0).uri + " " + entries.get(0).title);
            // An entry without its own title takes the list's name "List", and every entry gets
            // the given description.
            assertEquals("http://h/2.mp3 List", entries.get(1).uri + " " + entries.get(1).title);
            assertEquals(AudioItem.TrackType.URL, entries.get(1).type);
            assertEquals("desc", entries.get(1).description);
        }
    }}
