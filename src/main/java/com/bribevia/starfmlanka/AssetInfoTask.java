package com.bribevia.starfmlanka;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled file's own title. TODO(issue 5).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected StreamStatus doInBackground(AssetFileDescriptor... files) {
        return StreamStatus.empty();
    }
}
