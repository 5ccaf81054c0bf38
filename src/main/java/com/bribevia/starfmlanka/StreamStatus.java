package com.bribevia.starfmlanka;

/**
 * A station server's status, as its status page (/7.html) tells it: listeners, whether it is
 * online, its bitrate and the song title. A file's own title comes back in the same form.
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String title;

    StreamStatus(String title) {
        this.title = title;
    }

    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Reads a status page, <html><body>current,status,peak,max,unique,bitrate,title</body></html>;
     * the title may hold commas. empty() when the page says something else.
     */
    static StreamStatus parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return EMPTY;
        StreamStatus status = new StreamStatus(fields[6].trim());
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return status;
    }

    public String getTitle() {
        return title;
    }
}
