package com.bribevia.starfmlanka;

/**
 * The download cache as its clients see it. TODO(issue 6).
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
