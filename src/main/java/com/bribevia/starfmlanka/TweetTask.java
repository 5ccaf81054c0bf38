package com.bribevia.starfmlanka;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/**
 * A background load of tweets whose outcome goes to a TweetCallback on the main thread.
 */
public abstract class TweetTask extends AsyncTask<String, Void, List<Tweet>> {

    /**
     * What a screen gives a tweet task: a place to keep the time until which the API refuses
     * requests, a way to show a message, and the two ends of a load.
     */
    public interface TweetCallback {
        /** Keeps the time, in seconds since 1970, until which requests are refused. */
        void setRetryTime(String timeStamp);

        /** The time kept by setRetryTime, or "" when none was kept. */
        String getRetryTime();

        void showToast(String text);

        /** The API refuses requests until epochDate. */
        void onRateLimitExceeded(Date epochDate);

        /**
         * The load ended: tweetList is null when it failed; userNames maps the screen names met to
         * names; ascending and paging are those the task was given.
         */
        void onTweetsLoaded(List<Tweet> tweetList, HashMap<String, String> userNames, boolean ascending, Paging paging);
    }
}
