package com.bribevia.starfmlanka;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast when track info can't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio120876 radio;

    TrackInfoErrorRunnable(Radio120876 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio120876.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
