package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TweetServer;

@RunWith(RobolectricTestRunner.class)
public class TweetFeedTest {
    /** The newest and the oldest of the account's tweets in stubs/tweets.txt. */
    private static final long NEWEST = 1124000000000028000L;
    private static final long OLDEST = 1124000000000001000L;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private TweetServer server;
    private Path tweets;
    private Twitter19752 feed;

    /** Starts the stand-in on its own copy of the tweets file, then the screen, and waits for the first page. */
    private void open(int limit) throws IOException {
        tweets = folder.getRoot().toPath().resolve("tweets.txt");
        Files.copy(Paths.get("stubs/tweets.txt"), tweets);
        server = new TweetServer(0, tweets, limit).start();
        System.setProperty("twitter4j.restBaseURL", "http://localhost:" + server.port() + "/1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", "http://localhost:" + server.port() + "/oauth2/token");
        feed = host.launch(Twitter19752.class).get();
        host.waitFor("the first page", () -> feed.adapter.getItemCount() == 20 && !refreshing(), 20000);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("twitter4j.restBaseURL");
        System.clearProperty("twitter4j.oauth2.tokenURL");
    }

    private boolean refreshing() {
        return ((SwipeRefreshLayout) feed.findViewById(R.id.swipe_container)).isRefreshing();
    }

    private RecyclerView recycler() {
        return feed.findViewById(R.id.recycler);
    }

    private String rowText(int position, int id) {
        return ((TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNewestTweetsLoadsOlderAtTheEndAndNewerOnRefresh() throws IOException {
        open(100);
        assertEquals(NEWEST, feed.adapter.getTweet(0).getId());
        assertEquals("Station News", rowText(0, R.id.user_name));
        assertEquals("@stationnews", rowText(0, R.id.screen_name));
        assertEquals("Top story at 6: the harbour expansion project enters its second phase.", rowText(0, R.id.tweet_text));

        recycler().scrollBy(0, 100000);
        host.waitFor("older tweets", () -> feed.adapter.getItemCount() == 28 && !refreshing(), 20000);
        assertEquals(OLDEST, feed.adapter.getTweet(27).getId());

        Files.write(tweets, "1124000000000029000 | 2019-05-09T10:00:00Z | 1054321 | stationnews | Station News | Just in: the new studio opens today.\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        shadowOf(feed).clickMenuItem(R.id.refresh);
        host.waitFor("the new tweet", () -> feed.adapter.getItemCount() == 29 && !refreshing(), 20000);
        assertEquals("Just in: the new studio opens today.", feed.adapter.getTweet(0).getText());
        assertEquals(NEWEST, feed.adapter.getTweet(1).getId());
    }

    @Test
    public void rateLimitShowsTheWaitAndStoredRetryTimeSparesTheServer() throws IOException {
        open(1);
        shadowOf(feed).clickMenuItem(R.id.refresh);
        host.waitFor("the rate-limit toast", () -> ShadowToast.shownToastCount() == 1, 20000);
        // the window lasts 15 minutes from the first request, so under 15 whole minutes are left
        assertEquals("Too many requests: try again in 14 minutes", ShadowToast.getTextOfLatestToast());
        assertFalse(refreshing());
        assertEquals(2, server.requests());

        shadowOf(feed).clickMenuItem(R.id.refresh);
        host.waitFor("the second toast", () -> ShadowToast.shownToastCount() == 2, 20000);
        assertEquals("Too many requests: try again in 14 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.requests());
        assertEquals(20, feed.adapter.getItemCount());
    }

    @Test
    public void otherFailureShowsItsMessageAndAllowsAnotherTry() throws IOException {
        open(100);
        server.stop();
        shadowOf(feed).clickMenuItem(R.id.refresh);
        host.waitFor("the failure toast", () -> ShadowToast.shownToastCount() == 1, 20000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(refreshing());
        assertEquals(20, feed.adapter.getItemCount());

        server = new TweetServer(server.port(), tweets, 100).start();
        shadowOf(feed).clickMenuItem(R.id.refresh);
        host.waitFor("a second try", () -> server.requests() == 1 && !refreshing(), 20000);
    }

    @Test
    public void longPressShareGivesTextNameAndScreenName() throws IOException {
        open(100);
        View row = recycler().findViewHolderForAdapterPosition(1).itemView;

        assertTrue(row.performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Flood warning lifted for the river valley, water levels are falling. -- Station News (@stationnews)",
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(row.performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://twitter.com/intent/follow?screen_name=stationnews", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
