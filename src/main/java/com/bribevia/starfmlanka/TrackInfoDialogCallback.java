/*
 * Artist, album and year come from the lookup result, while the title and description always come
 * from the item, and the controls are updated before the dialog is shown.
 */
package com.bribevia.starfmlanka;

/**
 * Fills the track-info fields from a lookup result and opens the track-info dialog once the
 * progress dialog has been removed.
 */
final class TrackInfoDialogCallback implements TrackInfoListener {
    final Radio120876 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio120876 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(Radio120876.DIALOG_GET_TRACK_INFO);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null lookup result gives blank artist, album and year, so the dialog still opens with
        // the item's own title and description.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked for every result.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateControls();
        this.radio.showDialog(Radio120876.DIALOG_TRACK_INFO);
    }
}
