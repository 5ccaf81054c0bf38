package com.bribevia.starfmlanka;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info can't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio120876 radio;

    TrackInfoErrorRunnable(Radio120876 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
