package com.bribevia.starfmlanka;

/**
 * One entry of the download cache. TODO(issue 6).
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
    public String fileName;
    public String path;
    public boolean pinned;
    public int progress;
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
