package com.bribevia.starfmlanka;

/**
 * A station server's status. TODO(issue 5): parse the status page.
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String title = "";

    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
