/*
 * Runs as an AsyncTask: doInBackground works off the main thread and leaves its outcome in the
 * fields userNames, rateLimitReset and errorMessage, which onPostExecute then reads on the main
 * thread. Before any network call, the task checks the retry time kept through the callback, so it
 * never asks while a refusal is still in force. A known refusal time takes precedence over
 * everything else. Otherwise an error message is shown first, and onTweetsLoaded always follows,
 * with a null list when the load failed.
 */
package com.bribevia.starfmlanka;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads a user's timeline through twitter4j, one page as the Paging asks, signing in as the app
 * alone when no access token is given. twitter4j takes its addresses from its own settings, such
 * as the system properties twitter4j.restBaseURL and twitter4j.oauth2.tokenURL.
 */
public class TweetFetchTask extends TweetTask {
    /**
     * Names already known by screen name. The shown code only reads it, as a fallback when the API
     * gives a user with no name.
     */
    private final ConcurrentHashMap<String, String> knownNames;
    private final TweetCallback callback;
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;
    private final Paging paging;
    private final boolean ascending;

    /** Filled by doInBackground for onPostExecute. */
    private final HashMap<String, String> userNames = new HashMap<>();
    /**
     * Set when requests are refused until a known time, either from the kept retry time or from a
     * rate-limit error. When it is set, onPostExecute reports only that and skips onTweetsLoaded.
     */
    private Date rateLimitReset;
    /**
     * Set for any other TwitterException. The list is then null, but onTweetsLoaded still runs
     * after the toast.
     */
    private String errorMessage;

    public TweetFetchTask(ConcurrentHashMap<String, String> userNames, TweetCallback callback, String consumerKey, String consumerSecret,
                          String accessToken, String accessTokenSecret, Paging paging, boolean ascending) {
        this.knownNames = userNames;
        this.callback = callback;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.paging = paging;
        this.ascending = ascending;
    }

    @Override
    protected List<Tweet> doInBackground(String... screenNames) {
        // A stored retry time still ahead means the API would refuse: don't ask.
        String retryTime = callback.getRetryTime();
        // The kept value is seconds since 1970. For example, "60" gives 60000 ms, which is long
        // past, so the request goes ahead.
        if (retryTime != null && !retryTime.equals("")) {
            long retryMillis = Long.parseLong(retryTime) * 1000;
            if (retryMillis > System.currentTimeMillis()) {
                rateLimitReset = new Date(retryMillis);
                return null;
            }
        }

        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        // A null or empty access token selects app-only sign-in, and the token secret is then not
        // used.
        boolean appOnly = accessToken == null || accessToken.equals("");
        if (appOnly) {
            builder.setApplicationOnlyAuthEnabled(true);
        } else {
            builder.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
        }
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();

        try {
            // App-only sign-in needs its bearer token fetched before the timeline call.
            if (appOnly) twitter.getOAuth2Token();
            // Only the first screen name is read, so execute must be given at least one. A null
            // Paging becomes a default one.
            ResponseList<twitter4j.Status> statuses = twitter.getUserTimeline(screenNames[0], paging != null ? paging : new Paging());
            List<Tweet> tweets = new ArrayList<>();
            for (twitter4j.Status status : statuses) {
                User user = status.getUser();
                String name = user.getName();
                // An empty name from the API falls back to knownNames, which can itself give null.
                if (name == null || name.equals("")) name = knownNames.get(user.getScreenName());
                userNames.put(user.getScreenName(), name);
                tweets.add(new Tweet(status.getId(), status.getText(), name, user.getScreenName()));
            }
            return tweets;
        } catch (TwitterException e) {
            // A rate-limit error with no rate-limit status gives no reset time, so it is reported
            // as an ordinary error.
            if (e.exceededRateLimitation() && e.getRateLimitStatus() != null) {
                // The reset time comes in seconds. Multiplying by 1000L does the product in long
                // arithmetic before the Date is built.
                rateLimitReset = new Date(e.getRateLimitStatus().getResetTimeInSeconds() * 1000L);
            } else {
                errorMessage = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Tweet> tweets) {
        if (rateLimitReset != null) {
            // Stored back in seconds, so the next task's check at the top of doInBackground
            // refuses without asking the API.
            callback.setRetryTime(String.valueOf(rateLimitReset.getTime() / 1000));
            callback.onRateLimitExceeded(rateLimitReset);
            return;
        }
        if (errorMessage != null) callback.showToast(errorMessage);
        callback.onTweetsLoaded(tweets, userNames, ascending, paging);
    }
}
