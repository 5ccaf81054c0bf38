/*
 * Covers how the radio screen's station list is expanded from playlist links, saved to
 * Radio120876_playlist.json and loaded again while fresh, and how Playlist moves between tracks.
 * Tests that use the screen launch it on a Host with a StationServer running and wait until the
 * adapter has the expected rows and the manager's status reads SAVED. The request count for
 * station 1's playlist link then tells whether the list was expanded or read from the file. The
 * last two tests call the manager and Playlist directly, without a screen.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    private static final String FILE = "Radio120876_playlist.json";
    /**
     * One hour in milliseconds; the ages below are multiples of it.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private StationServer stations;

    @Before
    public void startStations() throws Exception {
        stations = new StationServer(18620).start();
    }

    @After
    public void stopStations() {
        stations.stop();
    }

    @Test
    public void listIsExpandedSavedLoadedWhileADayOldAndExpandedOnRefresh() throws Exception {
        // The first launch expands the list: station 1's address comes from its playlist link,
        // fetched once.
        ActivityController<Radio120876> screen = launch(2);
        assertEquals("http://localhost:18621/stream", ((AudioItem) adapter(screen).getItem(1)).uri);
        assertEquals(1, stations.requests(1, "/listen.pls"));
        close(screen);

        // a day old at most: loaded from the file, the station isn't asked
        close(launch(2));
        // Still one request: the second launch read the saved file.
        assertEquals(1, stations.requests(1, "/listen.pls"));

        // older: expanded again
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // Pushes the saved time 25 hours back, past a day.
        file.timestamp -= 25 * HOUR;
        file.save(app, FILE);
        screen = launch(2);
        // The old file was set aside and the link fetched again.
        assertEquals(2, stations.requests(1, "/listen.pls"));

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // Refresh expands even a fresh list, hence a third request.
        host.waitFor("the list expanded again", () -> stations.requests(1, "/listen.pls") == 3 && saved(), 10000);

        // saved when the screen stops
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        // With the file deleted first, its reappearance can come only from a save after the stop.
        screen.pause().stop();
        host.waitFor("the list saved", () -> new File(app.getFilesDir(), FILE).exists(), 10000);
    }

    @Test
    public void aPlaylistLinkThatCantBeFetchedIsLeftOutAndNoStreamAtAllIsAnError() {
        // Station 1 is off, so its playlist link can't be fetched and only one row remains.
        stations.setOn(1, false);
        ActivityController<Radio120876> screen = launch(1);
        assertEquals("City Radio", ((AudioItem) adapter(screen).getItem(0)).title);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title")
                .addTracks(new String[]{"http://localhost:18621/listen.pls"}, new String[]{"Hill Radio"}, new String[]{""}, new String[]{"PLS"});
        // A builder whose only link fails has no stream at all, so it ends in ERROR and builds
        // nothing.
        assertEquals(Playlist.PlaylistBuilder.BuildState.ERROR, builder.buildState);
        assertNull(builder.build());
    }

    @Test
    public void savedListIsLoadedOnlyWhileNoOlderThanTheMaxAge() throws Exception {
        // The Host's instance is used as a Context and called directly, with no intent delivery.
        Radio120876_PlaylistManager manager = host.service(Radio120876_PlaylistManager.class);
        long now = System.currentTimeMillis();
        // An hour old against a 24-hour limit is FRESH; 25 hours old, or an hour in the future, is
        // STALE; with maxAge 0 no limit is passed, and the 25-hour-old file is then accepted.
        assertEquals(PlaylistStatus.FRESH, load(manager, now - HOUR, 24 * HOUR));
        assertEquals(PlaylistStatus.STALE, load(manager, now - 25 * HOUR, 24 * HOUR));
        assertEquals(PlaylistStatus.STALE, load(manager, now + HOUR, 24 * HOUR));
        assertEquals(PlaylistStatus.FRESH, load(manager, now - 25 * HOUR, 0));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"STREAM", "STREAM", "STREAM"}).build();
        playlist.setCurrentIndex(2);
        // With no repeat mode set, next from the last track and previous from the first both
        // return false.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion and keeps index 0, but a manual next still moves on to
        // 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps: from 1 a manual next goes to 2 and completion past the end returns to
        // 0, and previous from 0 goes to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    /** Launches the radio screen and waits for its rows and for the list to be saved. */
    private ActivityController<Radio120876> launch(int rows) {
        ActivityController<Radio120876> screen = host.launch(Radio120876.class);
        // Waits for the rows and the SAVED status together, so the caller can read the request
        // count and the file right away.
        host.waitFor(rows + " rows", () -> adapter(screen) != null && adapter(screen).getItemCount() == rows && saved(), 10000);
        return screen;
    }

    private void close(ActivityController<Radio120876> screen) {
        screen.pause().stop().destroy();
        // Waits until the status reads SAVED again after the screen is destroyed.
        host.waitFor("the list saved", this::saved, 10000);
    }

    private boolean saved() {
        return Radio120876_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED;
    }

    private static PlaylistAdapter adapter(ActivityController<Radio120876> screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    }

    private static PlaylistStatus load(Radio120876_PlaylistManager manager, long timestamp, long maxAge) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[]{"a"},
                new String[]{"A"}, new String[]{""}, new String[]{"STREAM"}).build());
        file.timestamp = timestamp;
        // save takes a Context; the manager service serves as one.
        file.save(manager, "aged.json");
        Intent intent = Radio120876_PlaylistManager.createLoadIntent(manager, "aged.json");
        // With maxAge 0 the extra is left out, so the manager's own default applies.
        if (maxAge > 0) intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Runs the load on the test thread, so the status is set by the time it returns.
        manager.onHandleIntent(intent);
        return Radio120876_PlaylistManager.getStatus(manager);
    }
}
