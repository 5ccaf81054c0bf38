/*
 * Holds an ordered list of audio items with a current position, and moves that position on or back
 * under its playback order and repeat mode. PlaylistBuilder fills the list from parallel arrays of
 * stations, fetching any .pls or .m3u link and putting one stream item per entry in its place,
 * then hands itself to the package constructor. PlaylistFile copies a playlist's fields, writes
 * them as JSON to a private app file and reads them back, after which the public constructor turns
 * it into a playlist again. The builder and the file each keep a volatile state that another
 * thread can set to cancelled between steps.
 */
package com.bribevia.starfmlanka;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of audio items with a current position, a playback order and a repeat mode.
 */
public class Playlist {

    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked for it, or the current item finished playing. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Created lazily by initDefaults and shared by every playlist for shuffle.
     */
    private static Random random;

    public List<AudioItem> items;
    public String id;
    public String title;
    public String creator;
    public String image;
    public String info;
    public String annotation;
    public String path;
    public String folder;
    public long createdAt;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no item is current; setCurrentIndex and the file constructor keep it either -1 or
     * an index valid for the items at the time it is set.
     */
    private int currentIndex = -1;

    Playlist(PlaylistBuilder builder) {
        // A builder with no items gives an empty list, so size and the index checks never meet a
        // null list.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        id = builder.id;
        title = builder.title;
        creator = builder.creator;
        image = builder.image;
        info = builder.info;
        annotation = builder.annotation;
        path = builder.path;
        folder = builder.folder;
        createdAt = builder.createdAt;
        // A null setting in the builder keeps the field's default (SEQUENTIAL, OFF, AUTOMATIC).
        if (builder.playbackOrder != null) playbackOrder = builder.playbackOrder;
        if (builder.repeatMode != null) repeatMode = builder.repeatMode;
        if (builder.loadMode != null) loadMode = builder.loadMode;
    }

    /** Rebuilds a playlist that PlaylistFile read from a file. */
    public Playlist(PlaylistFile file, Context context) {
        items = file.items != null ? file.items : new ArrayList<AudioItem>();
        id = file.id;
        title = file.title;
        creator = file.creator;
        image = file.image;
        info = file.info;
        annotation = file.annotation;
        path = file.path;
        folder = file.folder;
        createdAt = file.timestamp;
        if (file.playbackOrder != null) playbackOrder = file.playbackOrder;
        if (file.repeatMode != null) repeatMode = file.repeatMode;
        if (file.loadMode != null) loadMode = file.loadMode;
        // An index saved for a longer list, or -1, leaves no item current rather than pointing
        // past the end.
        if (isValidIndex(file.currentIndex)) currentIndex = file.currentIndex;
    }

    /** Sets up what the playlists share, the random order of shuffle play. */
    public static synchronized void initDefaults() {
        // synchronized so two threads calling at once don't create two generators.
        if (random == null) random = new Random();
    }

    /** True when a station in res is a playlist link that has to be fetched and expanded. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Radio120876_track_types);
        for (String type : types) {
            // valueOf throws IllegalArgumentException for a name that is not an AudioItemType; the
            // answer is true as soon as one station's type is a playlist type.
            if (AudioItem.AudioItemType.valueOf(type).isPlaylist()) return true;
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside 0..size-1 clears the current item instead of keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when asked about -1.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists without an id never count as the same, not even two of them.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the item that plays after the current one and tells whether there is one. A
     * finished item plays again under ONE_TRACK; the end of the list wraps round under ALL_TRACKS
     * and stops otherwise. Shuffle picks another item at random.
     */
    public boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) return false;
        // Only a finished item repeats under ONE_TRACK, and the index stays as it is; a manual
        // skip moves on as in any other mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        // Shuffle with more than one item never reports an end, whatever the repeat mode; a single
        // item falls through to the sequential steps below.
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            initDefaults();
            int index;
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        // With no current item (-1) this starts at 0. Example with 3 items: from index 2, OFF
        // returns false and leaves the index at 2, while ALL_TRACKS moves to 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the item before the current one and tells whether there is one; the start of the
     * list wraps round to its end under ALL_TRACKS.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) return false;
        // previous ignores shuffle and always steps back by position.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Also reached with no current item (-1), which then starts from the last item.
            currentIndex = size - 1;
            return true;
        }
        // Without ALL_TRACKS the index stays where it was.
        return false;
    }

    /**
     * Builds a playlist, expanding playlist links into the streams they list.
     */
    public static class PlaylistBuilder {

        public enum BuildState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE,
            /** Expanding ended with no item at all. */
            ERROR
        }

        /**
         * Connect and read timeout, each, for fetching a playlist link.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        /**
         * volatile so cancel called from another thread is seen by the loop in addTracks.
         */
        public volatile BuildState buildState = BuildState.PENDING;
        public List<AudioItem> items;
        public String id;
        public String title;
        public String creator;
        public String image;
        public String info;
        public String annotation;
        public String path;
        public String folder;
        public long createdAt;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per station of the four parallel arrays; a playlist link is fetched and
         * replaced by the streams it lists.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled the builder is left as it is, and a later call adds nothing.
            if (isCancelled()) return this;
            buildState = BuildState.RUNNING;
            // Calling addTracks again appends to the items already there.
            if (items == null) items = new ArrayList<AudioItem>();
            // files sets the count; titles, descriptions and types must each have at least as many
            // entries. Cancellation is checked before each station, so a fetch under way finishes
            // first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A name that is not an AudioItemType throws IllegalArgumentException out of
                // addTracks.
                AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
                if (!type.isPlaylist()) {
                    items.add(item(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    String list = fetch(files[i]);
                    for (String[] entry : type == AudioItem.AudioItemType.PLS ? parsePls(list) : parseM3u(list)) {
                        // A missing or empty title in the list falls back to the station's own
                        // title.
                        String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : titles[i];
                        // Each entry of a list becomes a plain STREAM item, so the result holds no
                        // playlist link from an expanded station.
                        items.add(item(entry[0], title, descriptions[i], AudioItem.AudioItemType.STREAM));
                    }
                } catch (IOException e) {
                    // a link that can't be fetched leaves the playlist without that station
                }
            }
            // A cancelled build keeps CANCELLED and gets no creation time.
            if (isCancelled()) return this;
            createdAt = System.currentTimeMillis();
            // ERROR makes build return null; an empty files array, or one whose links all failed
            // with no direct stream beside them, ends here.
            buildState = items.isEmpty() ? BuildState.ERROR : BuildState.DONE;
            return this;
        }

        private static AudioItem item(String uri, String title, String description, AudioItem.AudioItemType type) {
            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.uri = uri;
            builder.title = title;
            builder.description = description;
            builder.type = type;
            return builder.build();
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status but 200 is treated like a network failure, so addTracks skips that
                // station.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(address + ": " + connection.getResponseCode());
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /** The entries of a .pls list, each {address, title}, in the order of their numbers. */
        static List<String[]> parsePls(String list) {
            List<String[]> entries = new ArrayList<String[]>();
            for (String line : list.split("\\r?\\n")) {
                String trimmed = line.trim();
                int equals = trimmed.indexOf('=');
                if (equals < 0) continue;
                // Keys are lowercased so File1 and file1 are read alike; the value keeps its case.
                String key = trimmed.substring(0, equals).toLowerCase(Locale.US);
                String value = trimmed.substring(equals + 1).trim();
                boolean isFile = key.startsWith("file");
                if (!isFile && !key.startsWith("title")) continue;
                int number;
                try {
                    // The number follows "file" (4 letters) or "title" (5); a key such as "file"
                    // or "titleX" has none, and the line is skipped.
                    number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                while (entries.size() < number) entries.add(new String[2]);
                // A number of 0 or below names no entry and is ignored; a later line with the same
                // number and kind overwrites the earlier value.
                if (number > 0) entries.get(number - 1)[isFile ? 0 : 1] = value;
            }
            List<String[]> streams = new ArrayList<String[]>();
            for (String[] entry : entries) {
                // Entries with only a title, or from gaps in the numbering, have no address and
                // are left out.
                if (entry[0] != null && entry[0].length() > 0) streams.add(entry);
            }
            return streams;
        }

        /** The entries of an .m3u list, each {address, title from the #EXTINF line before it}. */
        static List<String[]> parseM3u(String list) {
            List<String[]> streams = new ArrayList<String[]>();
            String title = null;
            for (String line : list.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#EXTINF:")) {
                    int comma = trimmed.indexOf(',');
                    // Example: "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line with no
                    // comma gives no title.
                    title = comma >= 0 ? trimmed.substring(comma + 1).trim() : null;
                } else if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                    // Any other line that is neither empty nor a # comment is an address, and
                    // takes the title of the #EXTINF line read last.
                    streams.add(new String[]{trimmed, title});
                    // Reset so a title belongs only to the address right after it.
                    title = null;
                }
            }
            return streams;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        /** The playlist, or null when expanding found no item at all. */
        public Playlist build() {
            // Only ERROR gives null; a builder in any other state makes a playlist from what it
            // holds.
            return buildState == BuildState.ERROR ? null : new Playlist(this);
        }
    }

    /**
     * A playlist as it is saved in, and read back from, a file of the app.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            ERROR,
            DONE
        }

        public volatile State state = State.PENDING;
        public long timestamp;
        List<AudioItem> items;
        String id;
        String title;
        String creator;
        String image;
        String info;
        String annotation;
        String path;
        String folder;
        /**
         * -1 when no item is current; load sets it from the saved value or -1.
         */
        int currentIndex = -1;
        PlaybackOrder playbackOrder;
        RepeatMode repeatMode;
        LoadMode loadMode;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            // A copy of the list, so items added to or removed from the playlist later don't
            // change what gets saved; the items themselves are shared.
            items = new ArrayList<AudioItem>(playlist.items);
            id = playlist.id;
            title = playlist.title;
            creator = playlist.creator;
            image = playlist.image;
            info = playlist.info;
            annotation = playlist.annotation;
            path = playlist.path;
            folder = playlist.folder;
            currentIndex = playlist.getCurrentIndex();
            playbackOrder = playlist.playbackOrder;
            repeatMode = playlist.repeatMode;
            loadMode = playlist.loadMode;
            timestamp = playlist.createdAt;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Writes the playlist as JSON into the app's file filename. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("title", title);
                json.put("creator", creator);
                json.put("image", image);
                json.put("info", info);
                json.put("annotation", annotation);
                json.put("path", path);
                json.put("folder", folder);
                json.put("currentIndex", currentIndex);
                // org.json drops a key whose value is null, so an unset setting or string is
                // absent from the file, and load reads it back as null.
                json.put("playbackOrder", playbackOrder != null ? playbackOrder.name() : null);
                json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
                json.put("loadMode", loadMode != null ? loadMode.name() : null);
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // Every item must have a type, as its name is written without a null check.
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                // JSON errors are passed on as IOException, so callers catch one type; the state
                // is ERROR either way.
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        /** Reads a playlist that save wrote; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The whole file is read before parsing; a missing file throws FileNotFoundException
            // here.
            String text = readAll(context.openFileInput(filename));
            // If another thread set the state to CANCELLED while reading, the text is dropped and
            // the fields keep their values.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text);
                // getLong makes the timestamp required: a file without it fails as not a playlist.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                creator = json.optString("creator", null);
                image = json.optString("image", null);
                info = json.optString("info", null);
                annotation = json.optString("annotation", null);
                path = json.optString("path", null);
                folder = json.optString("folder", null);
                currentIndex = json.optInt("currentIndex", -1);
                // A setting missing from the file is null here, and the Playlist constructor then
                // keeps its default; an unknown name throws IllegalArgumentException.
                playbackOrder = json.has("playbackOrder") ? PlaybackOrder.valueOf(json.getString("playbackOrder")) : null;
                repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
                loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
                // The items array and each entry's type are required too.
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    items.add(new AudioItem(entry.optString("uri", null), entry.optString("title", null), entry.optString("description", null),
                            entry.optString("artist", null), entry.optString("album", null), entry.optString("year", null),
                            AudioItem.AudioItemType.valueOf(entry.getString("type"))));
                }
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException(filename + " is not a playlist", e);
            }
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8, holding the whole content in memory;
     * the stream is closed even when reading fails.
     */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
