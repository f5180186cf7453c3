/*
 * Keeps an ordered list of tracks with a current index and moves through it under the repeat mode.
 * PlaylistBuilder creates instances, either straight from resource arrays or by fetching PLS and
 * M3U files over HTTP and replacing each with its entries, and PlaylistFile saves and loads them
 * as JSON through toJson and fromJson. Both helpers are driven on a worker thread while cancel
 * calls come from the main thread, so their state fields are volatile and the builder's connection
 * is swapped under a lock. setTracks must run before build, which returns null after a failure or
 * a cancel.
 */
package com.beldevik.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes, the screen that
 * owns it and the asset folder of its asset tracks. A screen and AudioService share one instance.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum Source { AUTOMATIC }

    /** MANUAL is a user's skip; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    enum AdvanceReason { MANUAL, COMPLETED }

    String id;
    String name;
    /**
     * The folder defaults to the id here; fromJson then replaces it with the saved value.
     */
    String folder;
    Source source;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    String ownerClass;
    /**
     * Not written by toJson, so a loaded playlist always starts as Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> tracks;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Keeps the given list itself; build hands it a copy, so the builder's later changes do not
     * reach the playlist.
     */
    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.tracks = tracks;
    }

    /** True if any of the track types is a playlist file that the manager has to expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            // Each type token is mapped by fromToken; one PLAYLIST token is enough.
            if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /** Called before the comparisons; nothing needs preparing. */
    static void prepare() {
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Equal only with the same id and the same tracks in the same order.
     */
    boolean matches(Object other) {
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other)
                && hasSameOrder((Playlist) other));
    }

    /**
     * Tracks are compared position by position with AudioItem.matches, so the same tracks in
     * another order do not match.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) return false;
        }
        return true;
    }

    int size() {
        return tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked; a value out of range makes getCurrentItem return null.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) return i;
        }
        return -1;
    }

    /**
     * Returns the first track with an equal URI; TextUtils.equals also counts two null URIs as
     * equal.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays the current one. */
    void shuffle() {
        // Taken before shuffling so the current track can be found again at its new position.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        for (int i = 0; current != null && i < tracks.size(); i++) {
            // Compared by identity, so the same object is found even when other tracks would match
            // it.
            if (tracks.get(i) == current) currentIndex = i;
        }
    }

    /** Before the first track only ALL_TRACKS wraps round to the last one. */
    void previous() {
        if (tracks.isEmpty()) return;
        // Example with five tracks at index 0: ALL_TRACKS moves to 4, any other mode stays at 0.
        if (currentIndex > 0) currentIndex--;
        else currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
    }

    /**
     * A completed track is played again under ONE_TRACK. Past the last track ALL_TRACKS wraps
     * round to the first; otherwise the list has ended and no track is current (-1).
     */
    void next(AdvanceReason reason) {
        if (tracks.isEmpty()) return;
        // Only an automatic COMPLETED advance under ONE_TRACK keeps the index; a MANUAL skip moves
        // on, and with no current track (-1) it goes on to 0.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return;
        // Example with three tracks at index 2: ALL_TRACKS wraps to 0, otherwise the index becomes
        // -1; from -1 the next call gives 0.
        if (currentIndex + 1 < tracks.size()) currentIndex++;
        else currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        // Enums are stored by name, and a null value leaves its key out, which string() reads back
        // as null.
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("ownerClass", ownerClass);
        json.put("currentIndex", currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.type != null ? item.type.name() : null);
            items.put(track);
        }
        json.put("tracks", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject track = items.getJSONObject(i);
            String type = string(track, "type");
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), type != null ? AudioItem.TrackType.valueOf(type) : null);
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            tracks.add(item);
        }
        Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), tracks);
        playlist.folder = string(json, "folder");
        String source = string(json, "source");
        String shuffleMode = string(json, "shuffleMode");
        String repeatMode = string(json, "repeatMode");
        playlist.source = source != null ? Source.valueOf(source) : null;
        playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
        playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
        playlist.ownerClass = string(json, "ownerClass");
        // getInt throws JSONException if the index is missing, which load turns into FAILED.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for a missing key as well as a JSON null, so both come back as null
        // rather than the "" that optString would give.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist: the screens from their four arrays (addTracks), the managers from the
     * same arrays with each playlist entry fetched and replaced by its entries (setTracks).
     * setTracks runs on the manager's worker thread; cancel() may come from the main thread.
     */
    static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED }

        String id;
        String name;
        Source source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClass;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because isRunning and isPending may be read from the main thread while
         * setTracks runs on the worker.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * Set for the duration of one fetch so cancel can disconnect it from the other thread.
         */
        private volatile HttpURLConnection connection;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The other three arrays must be at least as long as files, since they are read at
            // each of its indices.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /** Fetches each playlist entry over HTTP; a failed fetch makes build() return null. */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // A cancel stops the loop between entries; state still becomes DONE, and build
                // sees the cancelled flag instead.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The fetched text is parsed with the playlist file's URL as base, so
                        // relative entries resolve against it.
                        tracks.addAll(parseEntries(new URL(files[i]), fetch(files[i]), titles[i], descriptions[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                state = State.DONE;
            } catch (IOException e) {
                // A MalformedURLException is an IOException as well, so a bad URI in any entry
                // fails the whole build.
                state = State.FAILED;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so a cancel arriving during the connect can already
            // disconnect it.
            connection = c;
            try {
                StringBuilder text = new StringBuilder();
                // connected first, so that a cancel either is seen here or can disconnect the read
                c.connect();
                // A cancelled fetch returns "", which parseEntries turns into no entries: the
                // single empty line is neither a PLS header nor a URI.
                if (cancelled) return "";
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while (!cancelled && (line = in.readLine()) != null) text.append(line).append('\n');
                } finally {
                    in.close();
                }
                return text.toString();
            } catch (RuntimeException e) {
                // cancel() disconnects from the main thread, which the connection may answer this way
                if (cancelled) return "";
                throw e;
            } finally {
                // Cleared under the same lock cancel uses, so cancel cannot disconnect a
                // connection after this fetch has finished with it.
                synchronized (this) {
                    connection = null;
                }
                c.disconnect();
            }
        }

        /**
         * The entries of a PLS ("[playlist]", FileN/TitleN) or M3U (one URI a line, "#EXTINF:len,title")
         * file, as url tracks with each entry resolved against the playlist file's URL; an entry
         * without a title takes the playlist entry's title.
         */
        static List<AudioItem> parseEntries(URL base, String text, String title, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            // Splits on both "\n" and "\r\n"; trimming first drops blank lines at the start, so
            // the header check sees the first real line.
            String[] lines = text.trim().split("\r?\n");
            if (lines[0].trim().equalsIgnoreCase("[playlist]")) {
                Map<Integer, String> files = new TreeMap<Integer, String>();
                Map<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // A line without "=", or with "=" first, yields an empty key, which the
                    // pattern below rejects.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    if (key.matches("(file|title)\\d+")) {
                        // Example: "file12" keeps only its digits, giving 12; the TreeMaps then
                        // order File2 before File10 numerically.
                        Integer n = Integer.valueOf(key.replaceAll("\\D", ""));
                        (key.startsWith("file") ? files : titles).put(n, line.substring(eq + 1).trim());
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // A missing or empty TitleN falls back to the title of the playlist entry
                    // itself.
                    String entryTitle = titles.get(file.getKey());
                    entries.add(new AudioItem(new URL(base, file.getValue()).toString(), TextUtils.isEmpty(entryTitle) ? title : entryTitle,
                            description, AudioItem.TrackType.URL));
                }
            } else {
                String entryTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    // The #EXTINF title is held for the next URI line only and reset after it at
                    // the add below.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(), TextUtils.isEmpty(entryTitle) ? title : entryTitle,
                                description, AudioItem.TrackType.URL));
                        entryTitle = null;
                    }
                }
            }
            return entries;
        }

        /**
         * Null after a failed or cancelled setTracks; without tracks, a shell with id and modes.
         * A list built in SHUFFLE mode comes out shuffled.
         */
        Playlist build() {
            if (cancelled || state == State.FAILED) return null;
            // The track list is copied, so the builder can be reused without changing the built
            // playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // With no current track (-1) the shuffle only reorders; nothing becomes current.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        /** Also ends a fetch that is waiting for the server. */
        void cancel() {
            // The flag is set before disconnecting so that fetch, seeing the connection end,
            // returns "" instead of failing.
            cancelled = true;
            synchronized (this) {
                if (connection != null) connection.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Loads and saves a playlist as JSON in an app-private file, with the time it was saved.
     * It runs on the manager's worker thread; CANCELLED is set from the main thread.
     */
    static class PlaylistFile {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on the main thread is seen by the read loop and by finish on
         * the worker.
         */
        volatile State state = State.PENDING;
        /**
         * The savedAt time read from the file, or the time of the last successful save.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    while (state != State.CANCELLED && (line = in.readLine()) != null) text.append(line).append('\n');
                } finally {
                    in.close();
                }
                // A cancelled load leaves playlist and lastModified unchanged and the state
                // CANCELLED.
                if (state == State.CANCELLED) return;
                JSONObject json = new JSONObject(text.toString());
                // The file holds an object with "savedAt" and "playlist", as save writes it.
                playlist = fromJson(json.getJSONObject("playlist"));
                lastModified = json.getLong("savedAt");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                // A JSONException is wrapped so callers handle one exception type for both
                // failures.
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", now);
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the write succeeds, and equal to the savedAt written in the file.
                lastModified = now;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        private void finish(State end) {
            // A cancel from the main thread is never overwritten by DONE or FAILED, so callers can
            // still tell a cancelled run apart.
            if (state != State.CANCELLED) state = end;
        }

        Playlist toPlaylist(Context context) {
            // Null until a load has succeeded when the no-argument constructor was used.
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
