package com.bribevia.starfmlanka;

/**
 * Where audio is played from: streamed from its address or from the download cache.
 */
public enum PlaybackSource {
    STREAM,
    CACHE
}
