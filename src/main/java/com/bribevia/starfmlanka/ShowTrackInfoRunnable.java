/*
 * Opens the track-info dialog for an item without looked-up details: it removes the progress
 * dialog, sets title and description from the item, blanks artist, album, year and shoutcast,
 * refreshes the view and then shows the dialog.
 */
package com.bribevia.starfmlanka;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio120876 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio120876 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio120876.DIALOG_GET_TRACK_INFO);
        this.radio.clearTrackInfo();
        this.radio.updateControls();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio120876.DIALOG_TRACK_INFO);
    }
}
