package com.bribevia.starfmlanka;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to a TrackInfoHandler.
 * TODO(issue 5).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamStatus> {
    final TrackInfoHandler handler;

    TrackInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }
}
