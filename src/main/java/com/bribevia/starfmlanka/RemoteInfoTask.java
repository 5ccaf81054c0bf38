package com.bribevia.starfmlanka;

/**
 * Reads a remote file's own title. TODO(issue 5).
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        return StreamStatus.empty();
    }
}
