package com.bribevia.starfmlanka;

/**
 * The download cache as its clients see it: they are told of each state change of a cached
 * address through a StatusListener.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
