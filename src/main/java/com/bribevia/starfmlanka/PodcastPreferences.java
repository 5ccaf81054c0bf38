/*
 * Reads the saved playback source from the private preferences file PREFS. It falls back to STREAM
 * when nothing is saved or when the saved name matches no PlaybackSource constant.
 */
package com.bribevia.starfmlanka;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
    static final String PREFS = "PodcastPreferences";
    static final String PLAYBACK_SOURCE = "PLAYBACK_SOURCE";

    private PodcastPreferences() {
    }

    static PlaybackSource getPlaybackSource(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            return PlaybackSource.valueOf(prefs.getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name()));
        } catch (IllegalArgumentException e) {
            return PlaybackSource.STREAM;
        }
    }
}
