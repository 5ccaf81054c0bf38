package com.bribevia.starfmlanka;

/**
 * The download cache's index. TODO(issue 6).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
    public boolean isInCache(String key) { return false; }
    public boolean isMarked(String key) { return false; }
    public String getFilePath(String key) { return ""; }
    public String getFileName(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String generatePath(String key) { return ""; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public void setState(String key, CacheItem.CacheState state) { }
    public void setPath(String key, String path) { }
    public void setPinned(String key, boolean pinned) { }
    public void setProgress(String key, int progress) { }
    public void setProgressState(String key, int progress, CacheItem.CacheState state) { }
    public void mergeFrom(AudioCacheMap other) { }
}
