package com.bribevia.starfmlanka;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/**
 * Loads tweets in the background. TODO(issue 8).
 */
public abstract class TweetTask extends AsyncTask<String, Void, List<Tweet>> {

    public interface TweetCallback {
        void setRetryTime(String timeStamp);

        String getRetryTime();

        void showToast(String text);

        void onRateLimitExceeded(Date epochDate);

        void onTweetsLoaded(List<Tweet> tweetList, HashMap<String, String> userNames, boolean ascending, Paging paging);
    }
}
