package com.bribevia.starfmlanka;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server of the stream address it is given and reads it
 * into a StreamStatus; the handler hears the response code first, -1 when the request failed.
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
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // the servers give their status page only to browsers, others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            handler.setResponseCode(responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) return StreamStatus.empty();
            return StreamStatus.parse(Playlist.readAll(connection.getInputStream()));
        } catch (IOException e) {
            handler.setResponseCode(-1);
            return StreamStatus.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
