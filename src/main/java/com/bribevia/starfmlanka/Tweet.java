package com.bribevia.starfmlanka;

/**
 * One tweet of the feed: its id, its text and the name and screen name of its author.
 */
public class Tweet {
    private final long id;
    private final String text;
    private final String userName;
    private final String screenName;

    public Tweet(long id, String text, String userName, String screenName) {
        this.id = id;
        this.text = text;
        this.userName = userName;
        this.screenName = screenName;
    }

    public long getId() { return id; }
    public String getText() { return text; }
    public String getUserName() { return userName; }
    public String getScreenName() { return screenName; }

    /** A tweet the API really gave: it has an id and a text. */
    public boolean isValid() { return id > 0 && text != null; }
}
