package com.bribevia.starfmlanka;

/**
 * Receives the info a file gives of itself.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
