package com.bribevia.starfmlanka;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Loads a user's timeline through twitter4j. TODO(issue 8).
 */
public class TweetFetchTask extends TweetTask {
    public TweetFetchTask(ConcurrentHashMap<String, String> userNames, TweetCallback callback, String consumerKey, String consumerSecret,
                          String accessToken, String accessTokenSecret, Paging paging, boolean ascending) {
    }

    @Override
    protected List<Tweet> doInBackground(String... screenNames) {
        return null;
    }
}
