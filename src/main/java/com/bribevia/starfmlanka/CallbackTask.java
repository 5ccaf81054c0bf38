package com.bribevia.starfmlanka;

/**
 * Fetches a stream's status page. TODO(issue 5).
 */
public class CallbackTask extends TrackInfoTask<String> {

    public interface Listener {
        void onResult(StreamStatus streamStatus);

        void onError(String response, int statusCode);
    }

    public CallbackTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        return StreamStatus.empty();
    }
}
