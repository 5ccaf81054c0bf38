package com.bribevia.starfmlanka;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to a TrackInfoHandler.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamStatus> {
    static final int TIMEOUT_MILLIS = 10000;

    final TrackInfoHandler handler;

    TrackInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(StreamStatus streamStatus) {
        handler.onResult(streamStatus);
    }

    /** The title the file gives itself, in a status of its own; empty() when it gives none. */
    static StreamStatus readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && title.length() > 0 ? new StreamStatus(title) : StreamStatus.empty();
    }
}
