package com.bribevia.starfmlanka;

/**
 * One entry of the download cache: the state of one audio address, its downloaded file and the
 * place playback stopped in it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The downloaded file's name in the cache folder. */
    public String fileName;
    /** The downloaded file's full path. */
    public String path;
    public boolean pinned;
    public int progress;
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.path = path;
        item.pinned = pinned;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
