/*
 * Shows a scrolling feed of tweets for a configured screen name. Older pages load when the user
 * scrolls to the bottom, and newer tweets load on a swipe or a menu refresh. Both paths are gated
 * by one loading flag: refresh and loadMore set it, build a twitter4j Paging from the adapter's
 * first or last tweet, and start a TweetFetchTask. The callbacks onTweetsLoaded and
 * onRateLimitExceeded clear the flag and stop the refresh indicators. Returned user names are
 * merged into a map that is handed to every later fetch, and rate-limit retry times are kept in
 * shared preferences for the task to read.
 */
package com.bribevia.starfmlanka;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter19752 extends AndromoActivity implements TweetTask.TweetCallback {

    /**
     * Static, so every instance of this activity shares these values; onCreate fills them from
     * string resources, and screenName becomes the argument of each fetch task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SwipeRefreshLayout swipeRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    private MenuItem refreshItem;

    private final int pageLimit = 0;

    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";

    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;

    private boolean hasRetried = false;

    private boolean hasStarted = false;

    /**
     * -1 means the host id has not been looked up yet, so onCreate resolves it only once per
     * instance.
     */
    int hostId = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter19752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter19752_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        if (hostId == -1) {
            this.hostId = ResourceHelper.getHostId(Twitter19752.this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter19752_screen_name);
            listName = resources.getString(R.string.Twitter19752_list_name);
            searchString = resources.getString(R.string.Twitter19752_search_string);
        }

        adapter = new TweetAdapter(Twitter19752.this, new ArrayList<>());
        recyclerView.setAdapter(adapter);

        // load the next page once the end of the list comes into view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 5 children visible from position 15 and 20 items in total, 15 + 5
                // >= 20 triggers a load, unless a fetch is already in flight and loading is still
                // true.
                int visible = layoutManager.getChildCount();
                int total = layoutManager.getItemCount();
                int visiblePast = layoutManager.findFirstVisibleItemPosition();

                if (!loading && (visiblePast + visible >= total)) {
                    loadMore();
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        // The adapter is empty at this point, so getOlderPaging returns null and the first request
        // carries no upper id bound.
        loadMore();

        AdHelper.showAd(Twitter19752.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id carries the adapter position of the tweet whose context menu was opened; a
        // negative value means no tweet.
        int position = item.getGroupId();

        switch (item.getItemId()) {
            case R.id.share:
                if (position < 0) {
                    return super.onContextItemSelected(item);
                }
                Intent shareIntent = getShareIntent(position);
                if (shareIntent != null) {
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException noShareActivity) {
                    }
                }
                break;
            case R.id.follow_user:
                adapter.followUser(Twitter19752.this, position, 1);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A fetch started in onCreate runs before the menu exists, when refreshItem was still
        // null, so the indicator is applied here once the item is available.
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holds user names gathered from every completed fetch and is passed into each new
     * TweetFetchTask; once a key is stored, its value is kept.
     */
    private final ConcurrentHashMap<String, String> userNames = new ConcurrentHashMap<>(20);

    private Intent getShareIntent(int position) {

        if (position < 0) {
            return null;
        }

        if (adapter == null) {
            return null;
        }
        if (adapter.getItemCount() == 0) {
            return null;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Tweet tweet = null;
        try {
            tweet = adapter.getTweet(position);
        } catch (IndexOutOfBoundsException e) {
        }
        if (tweet != null) {
            String tweetContent = "";
            if (tweet.isValid()) {
                tweetContent = tweet.getText() + " -- "
                        + tweet.getUserName() + " (@"
                        + tweet.getScreenName() + ")";
            }
            // The content stays empty only when the tweet is not valid, and in that case no intent
            // is offered.
            if (tweetContent == null || tweetContent.equals("")) {
                return null;
            }

            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    tweetContent);
        } else {
            return null;
        }

        return Intent.createChooser(shareIntent,
                getString(R.string.share_using));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch that onPause cancelled left loading set: the tweets are asked for again.
        if (loading && fetchTask == null) {
            loading = false;
            loadMore();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping also cancels any held fetch task, so no indicator keeps spinning while the
        // activity is in the background.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(Twitter19752.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.NONE);
    }

    /**
     * Both views are null-guarded because the layout may lack the swipe container and the menu
     * item stays null until onCreateOptionsMenu runs.
     */
    private void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Besides clearing both indicators, this cancels and drops any held fetch task so it is not
     * reused.
     */
    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Set by refresh and loadMore, cleared only by onTweetsLoaded, onRateLimitExceeded and, for a
     * fetch that onPause cancelled, onResume. It blocks the scroll trigger, the swipe and the menu
     * from starting a second fetch.
     */
    private boolean loading = false;

    /**
     * The max id is the oldest shown id minus one, so the request excludes that tweet. Example: if
     * the last item has id 1000, the request uses maxId 999. Returns null when the list is empty
     * or the last tweet is invalid.
     */
    private Paging getOlderPaging() {

        if (adapter == null) {
            return null;
        }

        Paging olderPaging = null;

        int olderPageIndex = adapter.getItemCount() - 1;
        if (olderPageIndex >= 0) {
            try {
                if (olderPageIndex < adapter.getItemCount()) {
                    Tweet oldestTweet = adapter.getTweet(olderPageIndex);
                    if (oldestTweet != null) {
                        if (oldestTweet.isValid()) {
                            olderPaging = new Paging();
                            olderPaging.setMaxId(oldestTweet.getId() - 1);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return olderPaging;
    }

    /**
     * Always returns a Paging object. The since id is set from item 0 when it is valid; otherwise
     * the Paging has no bound. onTweetsLoaded compares ids against this since id to skip the tweet
     * already on top.
     */
    private Paging getNewerPaging() {

        Paging newerPaging = new Paging();

        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet latestTweet = adapter.getTweet(0);
                    if (latestTweet != null) {
                        if (latestTweet.isValid()) {
                            newerPaging.setSinceId(latestTweet.getId());
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return newerPaging;
    }

    private TweetTask fetchTask = null;

    /**
     * A new task is created for each call. The ascending flag and the paging come back to
     * onTweetsLoaded, which uses them to choose between prepending and appending.
     */
    private void fetchTweets(Paging paging, boolean ascending) {
        fetchTask = new TweetFetchTask(
                userNames,
                Twitter19752.this,
                consumerKey,
                consumerSecret,
                accessToken,
                accessTokenSecret,
                paging,
                ascending);
        fetchTask.execute(screenName);
    }

    /**
     * The flag is set before the fetch starts, so repeated taps or swipes during the request are
     * ignored.
     */
    final void refresh() {
        if (!loading) {
            loading = true;
            startRefreshing();
            fetchTweets(getNewerPaging(), true);
        }
    }

    /**
     * Used both for the first load and for the end-of-list trigger; the same flag prevents
     * overlapping page requests.
     */
    final void loadMore() {
        if (!loading) {
            loading = true;
            startRefreshing();
            fetchTweets(getOlderPaging(), false);
        }
    }

    /**
     * Null is ignored so that a stored time is not erased. Commit writes synchronously, so
     * getRetryTime sees the value as soon as this returns.
     */
    @Override
    public final void setRetryTime(String timeStamp) {
        if (timeStamp != null) {
            SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", timeStamp);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns an empty string when no retry time has been stored.
     */
    @Override
    public final String getRetryTime() {
        SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getString("RETRY_TIME", "");
        }
        return "";
    }

    @Override
    public final void showToast(String text) {
        Toast t = Toast.makeText(Twitter19752.this,
                text,
                Toast.LENGTH_LONG);
        if (t != null) {
            t.show();
        }
    }

    @Override
    public final void onRateLimitExceeded(Date epochDate) {
        // diff is the number of milliseconds left until the limit resets. Exactly zero shows the
        // reset clock time; any other value shows whole minutes.
        long diff = epochDate.getTime() - System.currentTimeMillis();
        String text = "";

        if (diff == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
            dateFormat.setTimeZone(TimeZone.getDefault());
            text = getString(R.string.twitter_rate_limit_exceeded_time,
                    dateFormat.format(epochDate));
        }
        else {

            // Integer division rounds down, and the result is shown as at least 1. Example: 150000
            // ms gives 2 minutes, while 30000 ms, or a reset time already past, gives 1.
            long minutesDiff = diff / 60000;

            text = getString(R.string.twitter_rate_limit_exceeded_minutes,
                    minutesDiff <= 0 ? 1 : minutesDiff);
        }

        Toast t = Toast.makeText(Twitter19752.this,
                text,
                Toast.LENGTH_LONG);
        if (t != null) {
            t.show();
        }

        // Clearing the flag here lets a later scroll or refresh try again.
        stopRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweetList, HashMap<String, String> userNames, boolean ascending, Paging paging) {

        if (adapter != null) {
            if (tweetList != null) {
                // Newer tweets are walked from last to first and each one is inserted at index 0,
                // so the list's order is kept on top of the existing items. Example: [t1, t2, t3]
                // is inserted as t3, then t2, then t1, which leaves t1 first. Null and invalid
                // tweets are skipped.
                if (ascending) {
                    int tweetCount = tweetList.size();

                    // iterate the list in reverse order
                    ListIterator<Tweet> iterator = tweetList.listIterator(tweetCount);
                    while(iterator.hasPrevious()) {
                        Tweet thisTweet = iterator.previous();
                        if (thisTweet != null) {
                            if (thisTweet.isValid()) {
                                if (paging != null) {
                                    if (thisTweet.getId() == paging.getSinceId()) {
                                        // tweet is already shown - skip it
                                        continue;
                                    }
                                    adapter.tweets.add(0, thisTweet);
                                    adapter.notifyItemInserted(0);
                                }
                            }
                        }
                    }
                } else {
                    // Older tweets are appended in the order received, and each insertion is
                    // announced at the new last index.
                    for (Tweet thisTweet : tweetList) {
                        adapter.tweets.add(thisTweet);
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    }
                }
            }
        }

        // Only keys not yet known are added, so a name already stored is never replaced by a later
        // fetch.
        if (userNames != null) {
            for (Map.Entry<String, String> entry : userNames.entrySet()) {
                   if (this.userNames.get(entry.getKey()) == null) {
                        this.userNames.put(entry.getKey(), entry.getValue());
                    }
            }
        }

        // This is cleared before stopRefreshing runs, and loading is reset last, once the adapter
        // and name map are updated, so the next fetch starts from the new state.
        fetchTask = null;
        stopRefreshing();

        loading = false;
    }
}
