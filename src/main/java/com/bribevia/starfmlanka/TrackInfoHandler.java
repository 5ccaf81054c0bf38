package com.bribevia.starfmlanka;

/**
 * Receives what a track-info task found.
 */
public interface TrackInfoHandler {
    void onResult(StreamStatus streamStatus);

    /** The HTTP response code of the station's answer, -1 when the request itself failed. */
    void setResponseCode(int responseCode);
}
