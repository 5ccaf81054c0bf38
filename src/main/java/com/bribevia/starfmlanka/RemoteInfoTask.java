package com.bribevia.starfmlanka;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the own title of a file at a web or file address with MediaMetadataRetriever.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return StreamStatus.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }
}
