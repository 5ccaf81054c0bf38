/*
 * Reads the title stored in a bundled audio file in the background and returns it as a
 * StreamStatus; any failure to read gives an empty status instead.
 */
package com.bribevia.starfmlanka;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own title with MediaMetadataRetriever.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected StreamStatus doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length are needed because an asset is a slice of the
            // app's package file, not a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // A file MediaPlayer can't read throws a RuntimeException here, which means no title
            // rather than a crash.
            return StreamStatus.empty();
        } finally {
            // Both the retriever and the descriptor are let go whatever happened above; only close
            // can throw IOException.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }
}
