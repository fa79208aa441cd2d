/*
 * Items sit in a private list that only this class, build() and PlaylistFile.read() fill, and
 * currentIndex is a cursor into that list where -1 means no current track. Every index lookup
 * checks the range and gives null or leaves the state alone rather than throwing. previous() and
 * advance() wrap round the ends, and shuffle() reorders the list in place and then finds the
 * current track again. PlaylistExpander collects items and build() copies them into a fresh
 * Playlist. PlaylistFile writes the same fields and items as one JSON line, and read() rebuilds
 * them.
 */
package com.mivorio.dev710560.app760568;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and the last player
 * state. One instance is shared by identity between a screen, its playlist manager and
 * AudioService. PlaylistExpander builds it from a screen's four track arrays, and PlaylistFile
 * keeps it as JSON in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the cursor moves; here always the user's "next".
     */
    public enum AdvanceReason {MANUAL}

    public enum PlaylistSource {AUTOMATIC}

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 until it is set; getCurrentItem() then gives null.
     */
    private int currentIndex = -1;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player state last reported for this list; the rows draw the current track with it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The asset sub-folder of the asset tracks; null or empty for the assets' root.
     */
    public String folder;
    public String id;
    public String name;
    public String url;
    public String path;
    public String extension;
    public String mode;

    /**
     * Package-private: callers elsewhere get a Playlist from PlaylistExpander.build() or
     * PlaylistFile.read().
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index as it is; -1 clears it.
     */
    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(5) is ignored, setCurrentIndex(2) moves the cursor
        // and setCurrentIndex(-1) clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // With no current track, both values are -1, so -1 is excluded to keep it from counting as
        // current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Matches by AudioItem's equals and gives -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with an equal uri wins; a null argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back, from the first track round to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // With four tracks, index 0 or -1 goes to 3, and index 2 goes to 1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Steps on, from the last track round to the first.
     */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // With four tracks, index 3 goes to 0 and -1 also goes to 0; reason does not change
            // the step.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Uses Collections' default random source, so each call gives a new order.
        Collections.shuffle(items);
        if (current != null) {
            // Without a current track, the cursor stays at -1.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Only the uris are compared, position by position; ids, names and modes are not.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list, perhaps another instance of it: the ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids never count as the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very playlist given.
     */
    public boolean matches(Object other) {
        // Playlist does not override equals, so this is Object's identity check.
        return equals(other);
    }

    /**
     * Called before matches(); there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * A list with an entry that must be expanded (a remote .pls or .m3u list) is built by the
     * playlist manager, off the main thread.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // Stops at the shorter array, and a playlist entry with an empty file does not count. An
        // unknown type name throws from parseType.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.TrackType parseType(String name) {
        // Locale.ROOT keeps upper-casing the same under every device locale. " playlist" gives
        // PLAYLIST, and a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Builds a Playlist from the four parallel track arrays (file or URL, title, description,
     * track type). A playlist entry is fetched and each of its streams becomes a track, so
     * expanding may be slow; cancel() stops it between entries. Built without entries, it gives
     * the empty list that a screen hands to its manager to expand.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String folder;
        public String url;
        public String path;
        public String extension;
        public String mode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The volatile flags let another thread, such as the main one, read progress while
         * expand() runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The list takes the screen's title as its name.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // String.valueOf turns a null title into the string "null"; a context that is not
                // an Activity leaves name null.
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * A playlist entry that cannot be fetched is left out, so the other tracks still play.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending is cleared before the work starts and running is cleared in finally, so a
            // throw from parseType or from a short array still ends the run.
            pending = false;
            running = true;
            try {
                // cancelled is checked before each entry, so a fetch already in progress finishes
                // first. titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            // Each stream of a fetched list becomes a STREAM track with the
                            // entry's title and description: a list with File1 and File2 gives two
                            // tracks with the same title.
                            for (String stream : fetchStreams(files[i])) {
                                items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                            }
                        } catch (IOException e) {
                            Log.w("PlaylistExpander", "left out " + files[i], e);
                        }
                    } else {
                        // Items build up across calls, so expanding twice appends the second set
                        // to the first.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The stream addresses of a .pls (FileN=) or .m3u (one per line) list.
         */
        private static List<String> fetchStreams(String listUrl) throws IOException {
            List<String> streams = new ArrayList<String>();
            // A null connection becomes an IOException, so expand() leaves that entry out.
            HttpURLConnection connection = HttpHelper.openConnection(listUrl, "audio/x-scpls, audio/x-mpegurl, */*", null, 15000, 15000);
            if (connection == null) {
                throw new IOException("not an http address: " + listUrl);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.matches("(?i)File\\d+=.+")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)https?://.+")) {
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            // The item list is copied, so later expand() calls do not change a built playlist; the
            // AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.folder = folder;
            playlist.url = url;
            playlist.path = path;
            playlist.extension = extension;
            playlist.mode = mode;
            // Shuffling here comes before any cursor is set, so the cursor stays at -1 and only
            // the order changes.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Safe from the main thread while another thread expands.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Created and not yet expanding.
         */
        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Reads and writes one playlist as JSON in the app's private files. open() reads the file and
     * its time, read() turns it into a Playlist, save() writes one. Setting state to CANCELLED
     * from another thread stops a read or a save.
     */
    public static class PlaylistFile {

        public enum LoaderState {READY, CANCELLED}

        /**
         * volatile, so a CANCELLED set on another thread is seen by the loops in open(), read()
         * and save().
         */
        public volatile LoaderState state = LoaderState.READY;
        /**
         * The opened file's time, in epoch milliseconds.
         */
        public long lastModified;

        /**
         * null from the no-argument constructor, which serves open() and read(); save() needs a
         * playlist.
         */
        private final Playlist playlist;
        /**
         * Set by a successful open(); read() throws while it is null.
         */
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Set only by a parse failure in open(), and never cleared.
         */
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves this failed.
         */
        public void open(Context context, String filename) throws IOException {
            reading = true;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // A cancel drops the line just read. A file written by save() is a single
                    // line, so a cancel leaves the text empty and the parse fails.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // File.lastModified gives 0 if the file has vanished in the meantime.
                lastModified = context.getFileStreamPath(filename).lastModified();
                try {
                    json = new JSONObject(text.toString());
                } catch (JSONException e) {
                    // json keeps its earlier value, null on a first open, so read() then throws
                    // rather than parsing part of a file.
                    failed = true;
                }
            } finally {
                reading = false;
            }
        }

        /**
         * Gives null when cancelled.
         */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist is open");
            }
            reading = true;
            try {
                // Missing optional keys come back as null. save() stores null fields by leaving
                // their keys out, so a null value survives the round trip.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.folder = json.optString("folder", null);
                result.url = json.optString("url", null);
                result.path = json.optString("path", null);
                result.extension = json.optString("extension", null);
                result.mode = json.optString("mode", null);
                // The modes, the items and each track's uri and type are required. A missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException;
                // both become "not a playlist".
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel abandons the tracks read so far and gives null.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // An index past the loaded tracks is ignored and leaves -1. The stored order is
                // kept and not shuffled again.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist", e);
            } finally {
                reading = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("url", playlist.url);
                out.put("path", playlist.path);
                out.put("extension", playlist.extension);
                out.put("mode", playlist.mode);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The nested class reads the private cursor directly; -1 is written as it is.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // Cancellation is checked once, before the file is opened, so a cancelled save
                // leaves the old file untouched; a write that has already started completes.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // JSON errors reach callers as IOException, the same as file errors.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
