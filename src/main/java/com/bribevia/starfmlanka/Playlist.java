package com.bribevia.starfmlanka;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
    private int currentIndex = -1;

    Playlist(PlaylistBuilder builder) {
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
        if (isValidIndex(file.currentIndex)) currentIndex = file.currentIndex;
    }

    /** Sets up what the playlists share, the random order of shuffle play. */
    public static synchronized void initDefaults() {
        if (random == null) random = new Random();
    }

    /** True when a station in res is a playlist link that has to be fetched and expanded. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Radio120876_track_types);
        for (String type : types) {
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
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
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
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            initDefaults();
            int index;
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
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
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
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
            DONE
        }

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
            // TODO(issue 4): fetch and expand .pls and .m3u links
            return this;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public Playlist build() {
            return new Playlist(this);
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
        int currentIndex = -1;
        PlaybackOrder playbackOrder;
        RepeatMode repeatMode;
        LoadMode loadMode;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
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

        public void save(Context context, String filename) throws IOException {
            // TODO(issue 4): write JSON with openFileOutput
        }

        public void load(Context context, String filename) throws IOException {
            // TODO(issue 4): read JSON with openFileInput
        }
    }
}
