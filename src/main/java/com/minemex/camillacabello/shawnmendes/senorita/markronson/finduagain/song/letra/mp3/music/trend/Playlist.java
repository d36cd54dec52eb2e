/*
 * Holds a list of tracks with the current index, a shuffle order and repeat settings, and moves
 * through them in play order: advance and previous turn the current index into a position with
 * positionOf, step it, and turn it back with indexAt, which redraws the shuffle order whenever its
 * length no longer matches the list. PlaylistExpander builds a Playlist from parallel resource
 * arrays, and expand also fetches remote .pls or .m3u playlists over HTTP and adds their entries
 * in place. PlaylistLoader writes a playlist as JSON and reads it back; load must run before
 * toPlaylist, which reads the JSON that load keeps. Both fetch and load read text through the
 * shared readAll.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current index, shuffle order and repeat mode. Asset tracks
 * live in the assets under {@link #folder}.
 */
public class Playlist {
    /**
     * With SHUFFLE, indexAt maps each play position through order; with SEQUENTIAL, a position is
     * the track's own index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK matters only when a track ends on its own (advance with END_OF_TRACK); ALL_TRACKS
     * makes both advance and previous wrap at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the player moves on by itself when a track ends. */
    public enum PlaylistMode { AUTOMATIC }

    /** MANUAL is the user's next; END_OF_TRACK is the player's own move at a track's end. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private static final String TAG = "Playlist";

    /**
     * isSamePlaylist compares this id, and a null id matches nothing, not even another null.
     */
    public String playlistId;
    /** The playlist's name: the storage key it was built under. */
    public String title;
    public String description;
    public String genre;
    public String author;
    public String imageUrl;
    /**
     * toPlaylist falls back to this default when a saved file has no folder.
     */
    public String folder = "audio";
    public PlaylistMode mode = PlaylistMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, as last copied from the service. Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given; build passes it a copy of the expander's list.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: setCurrentIndex turns an index out of range into -1, and advance
     * and previous only store what indexAt returns.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: order[n] is the index played n-th. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when an entry of the arrays is a remote playlist, which only a manager can expand. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the end of the shorter array, so extra entries in the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A PLAYLIST entry counts only if its file looks like a URL; a playlist entry without
            // "://" does not make the arrays expandable.
            if (AudioItem.Source.fromToken(types[i]) == AudioItem.Source.PLAYLIST && files[i].contains("://")) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen syncs its list with the service's; playlists need no preparing. */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, setCurrentIndex(5) and setCurrentIndex(-7) both leave currentIndex at
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate tracks, the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison; the first track with that URI wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist by id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids are never the same playlist; isEqualTo still accepts the same
        // instance through its identity check.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same instance, or the same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Lists of different sizes are unequal before any track is compared.
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // The order covers exactly the current tracks; indexAt draws a new one once the list size
        // changes.
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // A missing order, or one left over from a list of another size, is redrawn here, so the
        // shuffle order changes with no explicit call to shuffle.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /**
     * Linear scan in play order. For currentIndex -1 no position matches, so it returns -1, and
     * advance then starts at position 0.
     */
    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps the track;
     * past the last track the list wraps for ALL_TRACKS or a manual move, otherwise it stops.
     * Returns false when there is no track to move to.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the current index and reports success, but only if a track is
        // current; with none it falls through to a normal move.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Sequential example with 3 tracks and current index 2: the position becomes 3, past the
        // end. With OFF and END_OF_TRACK, advance returns false and the index stays 2; a MANUAL
        // move wraps to position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; from the first it wraps only for ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, positionOf gives -1, so this is -2 and the index goes to position
        // 0.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // On the first position, ALL_TRACKS goes to the last position (3 on a 4-track list);
            // otherwise the index stays on the first track in play order.
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Builds a playlist from a screen's four parallel arrays. A screen builds with withTracks;
     * a manager uses expand, which also fetches each remote playlist entry over HTTP and puts its
     * entries in its place.
     */
    public static class PlaylistExpander {
        public String storageKey;
        public String playlistId;
        public PlaylistMode mode = PlaylistMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String genre;
        public String author;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so another thread can read progress and set cancelled while expand blocks on
         * the network.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Leaves the id and storage key null, so a playlist built from this has a null id and
         * title.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String storageKey) {
            this.playlistId = playlistId;
            this.storageKey = storageKey;
        }

        public PlaylistExpander withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // Loops over files, so each of the other three arrays must be at least as long or
            // indexing throws.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromToken(types[i])));
            }
            return this;
        }

        /** A remote playlist that can't be fetched is left out; the other tracks stay. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked only between entries; a fetch already under way
                // finishes, or times out, first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromToken(types[i]);
                    // Entries that are not playlists go in as they are, keeping their source.
                    if (source != AudioItem.Source.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                        continue;
                    }
                    try {
                        // The fetched tracks take the playlist entry's place in the order, and
                        // each takes the entry's title when it has none of its own.
                        addEntries(fetch(files[i]), titles[i], descriptions[i]);
                    } catch (IOException e) {
                        Log.w(TAG, "Could not fetch playlist " + files[i], e);
                    }
                }
            } finally {
                // In finally, so running is cleared even if an unchecked exception leaves the
                // loop.
                running = false;
            }
            return this;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each to connect and to read, so one dead host holds up the loop at most
            // that long per stage.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer becomes an IOException, so expand logs it and leaves that
                    // playlist out.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readAll(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        }

        /** Reads .pls (FileN=/TitleN=) or .m3u (URL lines, #EXTINF titles) text; other lines are skipped. */
        private void addEntries(String text, String defaultTitle, String description) {
            // Keyed by the number after File/Title; the TreeMap adds entries in numeric order, so
            // File10 comes after File2 instead of before it as text order would put it.
            Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            String extinfTitle = null;
            // Splits on both \n and \r\n line ends.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String lower = line.toLowerCase(Locale.US);
                int equals = line.indexOf('=');
                if ((lower.startsWith("file") || lower.startsWith("title")) && equals > 0) {
                    String key = lower.substring(0, equals);
                    String digits = key.replaceAll("^(file|title)", "");
                    if (!digits.matches("\\d+")) {
                        continue;
                    }
                    String[] entry = plsEntries.get(Integer.valueOf(digits));
                    if (entry == null) {
                        entry = new String[2];
                        plsEntries.put(Integer.valueOf(digits), entry);
                    }
                    // A later line with the same key and number overwrites the earlier value.
                    entry[key.startsWith("file") ? 0 : 1] = line.substring(equals + 1).trim();
                } else if (lower.startsWith("#extinf:")) {
                    // "#EXTINF:120,Artist - Song" gives "Artist - Song"; the title applies only to
                    // the next URL line, and a line with no comma clears it.
                    extinfTitle = line.indexOf(',') > 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (!line.startsWith("#") && line.contains("://")) {
                    addEntry(line, extinfTitle, defaultTitle, description);
                    extinfTitle = null;
                }
            }
            for (String[] entry : plsEntries.values()) {
                // A number with a Title but no File adds nothing.
                if (entry[0] != null) {
                    addEntry(entry[0], entry[1], defaultTitle, description);
                }
            }
        }

        /** An entry named like an audio file is a remote file; anything else is a live stream. */
        private void addEntry(String url, String title, String defaultTitle, String description) {
            boolean file = url.toLowerCase(Locale.US).matches(".*\\.(mp3|ogg|m4a|aac|wav|flac)(\\?.*)?");
            // A missing or empty title falls back to the title given for the playlist entry in the
            // arrays.
            items.add(new AudioItem(url, title == null || title.isEmpty() ? defaultTitle : title, description,
                    file ? AudioItem.Source.FILE : AudioItem.Source.STREAM));
        }

        public Playlist build() {
            // Copies the tracks, so later additions to the expander do not change a playlist
            // already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.playlistId = playlistId;
            // The storage key becomes the playlist's title.
            playlist.title = storageKey;
            playlist.mode = mode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops an expansion between two entries. */
        public void cancel() {
            // expand then returns normally with the tracks added so far, and build can still be
            // called.
            cancelled = true;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's files directory. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because it is public and may be read, or set to CANCELLED, from another thread
         * while load or save runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long savedTimeMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            // The file lives in the app's private files directory.
            File file = context.getFileStreamPath(fileName);
            try {
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // savedTimeMillis is required: a file without it throws JSONException, which sets
                // FAILED and is rethrown as IOException.
                json = new JSONObject(readAll(new InputStreamReader(new FileInputStream(file), "UTF-8")));
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
            // If another thread changed the state during the load, for instance to CANCELLED, that
            // value is kept instead of LOADED.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // uri, source, shuffleMode, repeatMode, currentIndex and the items array are
                // required; an unknown enum name throws IllegalArgumentException, which is wrapped
                // like a JSON error. Optional text fields come back null when absent.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                            object.optString("description", null), AudioItem.Source.valueOf(object.getString("source")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.playlistId = json.optString("playlistId", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.genre = json.optString("genre", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.folder = json.optString("folder", result.folder);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A stored index that does not fit the loaded list becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes to a temporary file first, so a failed save leaves the old file whole. */
        public void save(Context context, String fileName) throws IOException {
            // Needs a loader made with a playlist, since every field is read from it.
            state = LoaderState.SAVING;
            try {
                JSONObject object = new JSONObject();
                savedTimeMillis = System.currentTimeMillis();
                object.put("savedTimeMillis", savedTimeMillis);
                object.put("playlistId", playlist.playlistId);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("genre", playlist.genre);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                object.put("folder", playlist.folder);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // and come back as null through optString.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                object.put("items", array);
                File file = context.getFileStreamPath(fileName);
                // The temporary file sits in the same directory, so the rename replaces the old
                // file in one step; if writing or renaming fails, the old file stays.
                File temp = new File(file.getPath() + ".tmp");
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(object.toString());
                } finally {
                    // Closing in finally flushes the writer and frees the file even when the write
                    // throws.
                    writer.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not write " + file);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Could not save playlist", e);
            }
            // As in load, a state set by another thread meanwhile is not overwritten with SAVED.
            if (state == LoaderState.SAVING) {
                state = LoaderState.SAVED;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** Still loading or saving, so nothing finished has come of it. */
        public boolean isRunning() {
            // True only in the LOADING or SAVING states; FAILED, CANCELLED and the finished states
            // are not running.
            return isLoading() || isSaving();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Reads to end of stream and closes the reader in all cases, so the stream that fetch or load
     * hands in is closed here.
     */
    private static String readAll(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } finally {
            in.close();
        }
    }
}
