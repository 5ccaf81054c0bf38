package com.bribevia.starfmlanka;

/**
 * What a file says of itself: artist, album and year.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
