/*
 * Passes a stream status result, together with its item, to the radio's onTrackInfoLoaded.
 */
package com.bribevia.starfmlanka;

final class TrackInfoLoadCallback implements CallbackTask.Listener {
    final Radio120876 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio120876 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus streamStatus) {
        this.radio.onTrackInfoLoaded(this.item, streamStatus);
    }

    @Override
    public final void onError(String response, int statusCode) {
        // Only status codes -3 and -1 keep the response text in lastBadHtml; any other error is
        // ignored here.
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = response;
        }
    }
}
